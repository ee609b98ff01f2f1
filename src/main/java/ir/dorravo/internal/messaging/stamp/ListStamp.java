package ir.dorravo.internal.messaging.stamp;

import java.util.List;
import java.util.Map;

/**
 * Stamp data made of a list of maps, sent under the stamp's name.
 */
public abstract class ListStamp {
    public abstract String getName();

    /**
     * A list stamp whose data is collected anew each time it is read.
     */
    public abstract static class Dynamic extends ListStamp {
        public abstract List<Map<String, Object>> collectStampData();
    }
}
