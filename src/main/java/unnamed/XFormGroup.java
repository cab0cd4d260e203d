/*
 * Names a list of HotItem entries, keeping both references exactly as passed in and exposing them
 * through getters.
 */
package unnamed;

import java.util.List;

public class XFormGroup {
    private String name;
    private List<HotItem> items;

    public XFormGroup(String name, List<HotItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<HotItem> getItems() {
        return items;
    }
}
