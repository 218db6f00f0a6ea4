// Part of the stand-in broker server (BrokerServer): writes replies in the app's tag format "<D><name V=value>...</D>".
package broker;

final class Tags {
    private final String root;
    private final StringBuilder out = new StringBuilder();

    /** root is "D" or "P"; the app splits on "><", so the closing tag keeps the last field's value clean. */
    Tags(String root) {
        this.root = root;
        out.append('<').append(root).append('>');
    }

    Tags add(String name, Object value) {
        out.append('<').append(name).append(" V=").append(value).append('>');
        return this;
    }

    /** Appends text as it is, e.g. "<JSOND>{...}</JSOND>". */
    Tags raw(String text) {
        out.append(text);
        return this;
    }

    @Override
    public String toString() {
        return out + "</" + root + ">";
    }

    /**
     * An error reply the app's ServerError shows: code in RC, text in MSG (RC 0 means success). MSG comes first:
     * the app reads its text up to the next "><", so it must not be the last field.
     */
    static String error(String code, String message) {
        return new Tags("D").add("MSG", message).add("RC", code).toString();
    }

    static final String SESSION_EXPIRED = "1091";
}
