/*
 * Tracks the selected category in one shared instance and loads the category titles from numbered
 * string resources.
 */
package ch.dolphin.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Category {

	// Category OBJECT
	private static Category category;
	/**
	 * -1 means no category has been selected yet, and it matches none of the constants.
	 */
	private int id = -1;

	// Category Constants
	public static final int DEFAULT = 0;
	/**
	 * ALARM_LOG has the same value, 0, as DEFAULT, so the alarm log is the first category.
	 */
	public static final int ALARM_LOG = 0;
	public static final int DEVICES = DEFAULT + 1;
	public static final int SHOP = DEFAULT + 2;
	public static final int SETTINGS = DEFAULT + 3;
	public static final int HELP = DEFAULT + 4;
	public static final int FEEDBACK = DEFAULT + 5;
	public static final int CONTACT = DEFAULT + 6;

	// Category Extras
	public static final String EXTRA_CATEGORY = "ExtraCategory";

    private Category() {}

	public static synchronized Category getInstance() {

		if (Category.category == null) {
			Category.category = new Category();
		}

		return Category.category;
	}

	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}

    public static List<String> getTitles(Context context) {

        List<String> titles = new ArrayList<String>();

        // Looks up title_category0, title_category1 and so on, stopping at the first missing name
        // or after 99. With three such strings the list holds three titles.
        for (int number = 0; number < 99; number++) {

            int idTitle = context.getResources().getIdentifier("title_category"
                    + number, "string", context.getPackageName());

            // getIdentifier returns 0 when no resource has the given name.
            if (idTitle == 0) {
                break;
            }

            titles.add(context.getString(idTitle));
        }

        return titles;
    }

	public boolean isCategory(int category) {
		return (this.id == category);
	}
	
}
