package unnamed;

import com.valnomex.whitelabel.managers.store.model.StoreObject;

/**
 * Notice sent by StoreFetchManager. Type 1: store fetched (flag = unchanged); 2: fetch failed with
 * nothing held; 3: store cleared; 4: fetch failed, data kept or loaded from the saved copy.
 */
public class StoreEvent {

	private final int type;
	private final StoreObject storeObject;
	private final boolean flag;

	public StoreEvent(int type, StoreObject storeObject, boolean flag) {
		this.type = type;
		this.storeObject = storeObject;
		this.flag = flag;
	}

	public int getType() {
		return type;
	}

	public StoreObject getStoreObject() {
		return storeObject;
	}
}
