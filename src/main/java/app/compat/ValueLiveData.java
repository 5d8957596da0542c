/*
 * Supplies an identity mapping to SourceSwitchLiveData, so the constructor value is returned while
 * no source is set and source values pass through unchanged.
 */
package app.compat;

public final class ValueLiveData extends SourceSwitchLiveData {
    private final Object value;

    public ValueLiveData(Object value) {
        super(value, ValueLiveData::identity);
        this.value = value;
    }

    private static final Object identity(Object it) {
        return it;
    }
}
