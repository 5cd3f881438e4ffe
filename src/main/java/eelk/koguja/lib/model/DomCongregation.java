package eelk.koguja.lib.model;

/**
 * A congregation, as held by the session.
 */
public class DomCongregation extends BusinessObject {
}
