/*
 * Mutable model of one HTTP cookie; the two-argument constructor sets only name and value, leaving
 * the rest null or false.
 */
package josf.model.apiModelling.components;

public class Cookie {
    public String name;
    public String value;
    public String comment;
    /**
     * Epoch milliseconds in text form.
     */
    public String expiryDate;
    public String domain;
    public String path;
    public Integer version;
    public Integer maxAge;
    public boolean isSecured;
    public boolean isHttpOnly;

    public Cookie() {
    }

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
