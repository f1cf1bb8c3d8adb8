/*
 * Represents one header, parameter or form field whose name, value and pair type are fixed at
 * construction, while the enabled flag, description and value type can still be edited. Every
 * field is immutable or primitive, so the shallow clone gives a fully independent copy, which
 * HttpRequest and the form bodies rely on when they copy their lists.
 */
package io.toro.coder.httpclient.request.pair;

/**
 * A named value of a request: a header, a parameter or a form field. It is enabled until set
 * otherwise.
 */
public class NameValuePair implements Cloneable {

    public enum PairType {
        HEADER, FORM
    }

    public enum ValueType {
        TEXT
    }

    /**
     * Starts true; a pair can be switched off without being removed from its list.
     */
    private boolean enabled = true;
    private final String name;
    private final String value;
    private String description;
    private final PairType pairType;
    private ValueType valueType = ValueType.TEXT;

    public NameValuePair(String name, String value, PairType pairType) {
        this.name = name;
        this.value = value;
        this.pairType = pairType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PairType getPairType() {
        return pairType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public NameValuePair clone() {
        try {
            return (NameValuePair) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
