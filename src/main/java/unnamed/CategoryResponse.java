/*
 * Gson-mapped reply to a category request, holding a numeric code and a Category; it counts as
 * success only with code 100 and a category present.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.managers.store.model.Category;

public class CategoryResponse
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("category")
	private Category category;

	public CategoryResponse()
	{
	}

	/**
	 * Builds a local error reply; with the category left null, isSuccess is false whatever the
	 * code.
	 */
	public CategoryResponse(int code)
	{
		this.code = code;
		this.category = null;
	}

	public boolean isSuccess()
	{
		return category != null && code == 100;
	}

	public Category getCategory()
	{
		return category;
	}
}
