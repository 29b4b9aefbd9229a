// Stand-in for the platform's URL service: the address the web client is served under.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }
}
