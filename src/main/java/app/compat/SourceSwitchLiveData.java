/*
 * A MediatorLiveData that follows one LiveData source at a time and publishes each of its values
 * after passing it through a mapping function. Until a source is set, getValue returns the default
 * value. setSource removes the previous source at once and hands the attachment of the new one to
 * TaskRunner.run.
 */
package app.compat;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

public abstract class SourceSwitchLiveData extends MediatorLiveData {
    private LiveData currentSource;
    private final Object defaultValue;
    private final Function mapFunction;

    public SourceSwitchLiveData(Object defaultValue, Function mapFunction) {
        this.defaultValue = defaultValue;
        this.mapFunction = mapFunction;
    }

    private static final void mapAndDispatch(SourceSwitchLiveData sourceSwitchLiveData, Object current) {
        sourceSwitchLiveData.setValue(sourceSwitchLiveData.mapFunction.apply(current));
    }

    private static final void attachSource(SourceSwitchLiveData sourceSwitchLiveData, LiveData liveData) {
        sourceSwitchLiveData.addSource(liveData, value -> mapAndDispatch(sourceSwitchLiveData, value));
    }

    @Override
    public Object getValue() {
        // Maps the current source's value on every call instead of reading the stored value, so
        // the result follows the source even before its observer has fired.
        LiveData liveData = this.currentSource;
        if (liveData == null) {
            return this.defaultValue;
        }
        return this.mapFunction.apply(liveData.getValue());
    }

    /**
     * The old source is removed immediately, but the new one is added inside a task. From the
     * point currentSource changes, getValue reads the new source even if its updates are not yet
     * being dispatched.
     */
    public final void setSource(LiveData liveDataSource) {
        LiveData previousSource = this.currentSource;
        if (previousSource != null) {
            super.removeSource(previousSource);
        }
        this.currentSource = liveDataSource;
        SourceSwitchLiveData self = this;
        TaskRunner.run(() -> attachSource(self, liveDataSource));
    }
}
