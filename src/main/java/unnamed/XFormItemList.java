/*
 * Stores a name alongside a list of XFormCategory entries, as passed in.
 */
package unnamed;

import java.util.List;

public class XFormItemList {
    private String name;
    private List<XFormCategory> items;

    public XFormItemList(String name, List<XFormCategory> items) {
        this.name = name;
        this.items = items;
    }
}
