// Stand-in for the platform's filter comparison kinds: each with its id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), IN("in"), NOTIN("not in"), LIKE("like");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
