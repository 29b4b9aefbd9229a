/*
 * Drives the hsbs_mailsender form through JSON scripts given to Launcher.run and checks the output
 * lines it returns. Both tests share STORE, which seeds a record with status A and one with status
 * C, and both open the list form before their steps run.
 */
package kd.swc.hsbs.formplugin.web.basedata.mailsender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class MailSenderEditTest {
    /**
     * JSON fragment without outer braces: each test opens it with "{" and goes on with a comma.
     */
    private static final String STORE = """
            "store": { "hsbs_mailsender": [ {"id": 1, "number": "a@x.com", "emailaddress": "a@x.com", "emailpassword": "p1", "status": "A"},
                       {"id": 2, "number": "c@x.com", "emailaddress": "c@x.com", "emailpassword": "p2", "status": "C"} ] }""";

    @Test
    void newMailboxNeedsItsPasswordAndTakesTheAddressAsNumber() {
        // The first save has no passwordfield and fails; the second save, after it is set, creates
        // the record.
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_mailsender", "list": true },
                  "steps": [ { "op": "new" }, { "set": "emailaddress", "value": "b@x.com" }, { "op": "save" },
                             { "set": "passwordfield", "value": "s3cret" }, { "op": "save" } ] }""");
        // Index 3 is positional, so any extra line printed before the caption breaks this check.
        assertEquals("caption 添加发件人邮箱", out.get(3));
        assertTrue(out.contains("op save failed: passwordfield must be filled in"), out.toString());
        // The new record gets id 1000, takes number from emailaddress and stores passwordfield as
        // emailpassword.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_mailsender 1000 ") && l.contains("number=b@x.com")
                && l.contains("emailpassword=s3cret")), out.toString());
    }

    @Test
    void onlyADraftShowsItsSecretAndEditGetsItsCaption() {
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_mailsender", "list": true },
                  "steps": [ { "hyperlink": "number", "row": 0 }, { "close": true }, { "hyperlink": "number", "row": 1 }, { "op": "save" }, { "close": true } ] }""");
        // Row 0 (status A) shows p1 in clear, while row 1 (status C) shows only the mask.
        assertTrue(out.contains("caption 发件人邮箱") && out.contains("value passwordfield=p1") && out.contains("value passwordfield=●●●●●●"), out.toString());
        // Saving the masked record keeps its stored password.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_mailsender 2 ") && l.contains("emailpassword=p2")), out.toString());
        // Opening, saving and closing must leave nothing unsaved at either close.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("unsaved ")), out.toString());
    }
}
