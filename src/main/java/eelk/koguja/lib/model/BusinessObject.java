package eelk.koguja.lib.model;

/**
 * Base of the model classes: an object identified by its id.
 */
public class BusinessObject {
    /**
     * Stays null until setId is called.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
