/*
 * Shows the image-search filter screen: a row of six category buttons above a single-choice list
 * of the chosen category's options. The choice is kept in the shared Globals.filteringOptions
 * string and persisted through SettingsGlobals. That string holds category=value records joined by
 * "~", while each category's menu entries are value:label pairs joined by "::". onCreate seeds the
 * string if it is empty, wires the buttons and then builds the list. Tapping a button swaps the
 * listed options and re-checks the stored choice; tapping an option rewrites that category's
 * record and saves it.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class Settings extends MainActivity {

	/**
	 * Array order defines button order: index i goes to the views named topButton(i+1) and
	 * highlight(i+1), and currentCategory indexes into this array.
	 */
	private static String[] filteringCategory = new String[] {
		"size", "shape", "color", "style", "people", "filter"
	};
	
	/**
	 * Entries are separated by "::" and each is split at ":" into the stored value and the visible
	 * label, e.g. "imagesize-medium:medium" stores imagesize-medium and shows medium.
	 */
	private static final HashMap<String, String> filteringOptions =
	new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("size", ":any size::imagesize-small:small::imagesize-medium:medium::imagesize-large:large::imagesize-wallpaper:wallpaper");
			put("shape", ":any layout::aspect-square:square::aspect-wide:wide::aspect-tall:tall");
			put("color", ":any color::color-bw:black and white::color-color:full colors");
			put("style", ":any style::photo-photo:photograph::photo-graphics:illustration");
			put("people", ":any type::face-face:just faces::face-portrait:head & shoulders::face-nonportrait:other");
			put("filter", "off:no filtering::demote:moderate filtering::strict:strict filtering");
		}
	};
	
	/**
	 * Entries of the current category in menu order; list positions index into it, and it backs
	 * the adapter.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	int currentCategory = 0;
	private OptionsListAdapter adapter = null;
	private ListView filteringList = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// Must run before prepareFilteringList, which reads Globals.filteringOptions to decide
		// which row starts checked.
		initializeFilteringOptions();
		initializeTopButtons();

		prepareFilteringList();
		displayFilteringOptions(currentCategory);

		final Button doneButton = (Button) this.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Settings.this.finish();
			}
		});
	}
	
	private void initializeTopButtons() {
		
		// Each button is found by building its resource field name and reading it from R.id by
		// reflection; a missing field or view is skipped without error.
		for(int i = 0; i < filteringCategory.length; i++) {
			String buttonName = "topButton" + (i + 1);
			try {
				Class<R.id> c = R.id.class;
				Field field;
				field = c.getField(buttonName);
				int buttonId = field.getInt(null);
				Button b = (Button) findViewById(buttonId);
				if(b != null) {
					b.setText(filteringCategory[i]);
					b.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							topButtonClicked(v);
						}
					});
				}
			}
			catch (Exception e) {
				
			}

		}
		
		setSelectedCategory(currentCategory);
	}
	
	private void topButtonClicked(View v) {
		// Maps the clicked view's id to a category index from 0 to 5; any other id leaves -1 and
		// the click is ignored.
		int buttonIndex = -1;
		if(v.getId() == R.id.topButton1) {
			buttonIndex = 0;
		}
		else if(v.getId() == R.id.topButton2) {
			buttonIndex = 1;
		}
		else if(v.getId() == R.id.topButton3) {
			buttonIndex = 2;
		}
		else if(v.getId() == R.id.topButton4) {
			buttonIndex = 3;
		}
		else if(v.getId() == R.id.topButton5) {
			buttonIndex = 4;
		}
		else if(v.getId() == R.id.topButton6) {
			buttonIndex = 5;
		}
		
		if(buttonIndex < 0) {
			return;
		}
		
		// Must be set before the list reloads, because the item-click listener reads
		// currentCategory to choose the record it writes.
		currentCategory = buttonIndex;

		displayFilteringOptions(buttonIndex);

		setSelectedCategory(buttonIndex);
		// Re-check the saved option, since the checked position would otherwise stay on the row
		// picked in the previous category.
		if(filteringList != null) {
			int checkedFilterId = getFilteringOptionId(currentCategory);
			filteringList.setItemChecked(checkedFilterId, true);
		}
	}
	
	private void setSelectedCategory(int selected) {
		// Views are numbered from 1 while categories count from 0, so category 2 highlights
		// topButton3 and highlight3 and dims the others.
		for(int i = 1; i <= filteringCategory.length; i++) {
			setHighlight(i, i == selected + 1);
		}
	}
	
	private void setHighlight(int index, boolean active) {
		String hName = "highlight" + index;
		String bName = "topButton" + index;
		Field fv, fb;
		
		// Ids are looked up by name; if either field is absent, nothing changes.
		try {
			Class<R.id> c = R.id.class;
			fv = c.getField(hName);
			fb = c.getField(bName);
		}
		catch (Exception e) {
			return;
		}
		
		try {
			int idV = fv.getInt(null);
			int idB = fb.getInt(null);
			View v = findViewById(idV);
			Button b = (Button) findViewById(idB);
			if(v == null || b == null) {
				return;
			}
			if(active) {
				// Active gets a colored bar and black text; inactive gets a transparent bar (0)
				// and grey text.
				v.setBackgroundColor(Color.rgb(51, 181, 229));
				b.setTextColor(Color.rgb(0, 0, 0));
			}
			else {
				v.setBackgroundColor(0);
				b.setTextColor(Color.rgb(85, 85, 85));
			}
		}
		catch (Exception e) {
			
		}
	}

	
	private void displayFilteringOptions(int c) {
		// An out-of-range index leaves the previous options in place; the adapter is still
		// notified.
		if(c < filteringCategory.length) {
			String category = filteringCategory[c];

			options.clear();
			String[] categoryOptions = filteringOptions.get(category).split("::");
			for(String option : categoryOptions) {
				options.add(option);
			}
		}

		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("NewApi")
	public void prepareFilteringList() {
		filteringList = (ListView) this.findViewById(R.id.filteringList);
		filteringList.setFastScrollEnabled(true);
	    adapter = new OptionsListAdapter();
	    filteringList.setAdapter(adapter);
	    filteringList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	String category = filteringCategory[currentCategory];
	        	// Takes the part before the first ":" as the stored value, e.g. row
	        	// "aspect-wide:wide" yields aspect-wide.
	        	String value = options.get(position).split(":")[0];
	        	Settings.this.setFilteringOption(category, value);
	        }
	    });
	    filteringList.setClickable(true);

		// Single-choice mode makes setItemChecked clear any previously checked row.
		filteringList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		int checkedFilterId = getFilteringOptionId(currentCategory);
		filteringList.setItemChecked(checkedFilterId, true);
	}

	/**
	 * Rebuilds the whole record string, replacing only the record whose name matches the category
	 * case-insensitively; e.g. "size=a~shape=b" with category shape and value c becomes
	 * "size=a~shape=c". Records without "=" are dropped, a category with no record is not added,
	 * and the result is saved at once.
	 */
	private void setFilteringOption(String category, String value) {
		String newOptions = "";
		String[] records = Globals.filteringOptions.split("~");
		for(String record : records) {
			if(record.contains("=")) {
				String[] nv = record.split("=");
				if (newOptions.length() > 0) {
					newOptions += "~";
				}
				if(nv[0].equalsIgnoreCase(category)) {
					newOptions += category + "=" + value;
				}
				else {
					newOptions += record;
				}
			}
		}
		
		Globals.filteringOptions = newOptions;
		SettingsGlobals.saveFilteringOptions(this);
	}

	/**
	 * Returns the list position of the saved value for category i by comparing each menu entry's
	 * value part with the record's value. It returns 0, the first row, when i is out of range or
	 * nothing matches.
	 */
	private int getFilteringOptionId(int i) {
		int optionId = 0;
		if(i >= 0 && i< filteringCategory.length) {
			String category = filteringCategory[i];
			String[] categoryOptions = filteringOptions.get(category).split("::");
			if(categoryOptions.length < 1) {
				return 0;
			}
			String[] records = Globals.filteringOptions.split("~");
			for(String record : records) {
				if(record.contains("=")) {
					String[] cat_nv = record.split("=");
					String cat_name = cat_nv[0];
					String cat_filter = "";
					// A record like "shape=" splits into one element, so its value stays empty.
					if (cat_nv.length > 1) {
						cat_filter = cat_nv[1];
					}
					
					if(cat_name.equalsIgnoreCase(category)) {
						// The loop does not stop at a match, so if several entries match, the last
						// one wins.
						for(int j=0; j<categoryOptions.length; j++) {
							if(categoryOptions[j].split(":")[0].equalsIgnoreCase(cat_filter)) {
								optionId = j;
							}
						}
					}
				}
			}
			return optionId;
		}
		
		return 0;
	}
	
	/**
	 * Runs only when nothing is stored: builds one record per category in array order, each set to
	 * its first menu entry's value, then saves the result.
	 */
	private void initializeFilteringOptions() {
		if(Globals.filteringOptions.length() <= 0) {
			Globals.filteringOptions = "";
			for(int i = 0; i < filteringCategory.length; i++) {
				if(i > 0) {
					Globals.filteringOptions += "~";
				}
				String category = filteringCategory[i];
				Globals.filteringOptions += category + "=";
				String[] categoryOptions = filteringOptions.get(category).split("::");
				String firstValue = categoryOptions[0].split(":")[0];
				Globals.filteringOptions += categoryOptions.length > 0 ? firstValue : "";
			}
			SettingsGlobals.saveFilteringOptions(this);
		}
	}
	
	/**
	 * Adapter over options; items expose no objects or stable ids, and rows use the platform's
	 * checkable list-item layout.
	 */
	public class OptionsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; a row is inflated only when none is given.
			if (convertView == null) {
				convertView = newView(position, parent);
			}

			bindView(position, convertView);

			return convertView;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(
					android.R.layout.simple_list_item_multiple_choice, parent,
					false));
		}

		private void bindView(int position, View row) {
			String value = "";
			String[] nv = options.get(position).split(":");
			// Only an entry that splits into exactly two parts gets a label; otherwise the row
			// text is blank.
			if( nv.length == 2 ) {
				value = nv[1];
			}

			TextView text = (TextView) row.findViewById(android.R.id.text1);
			text.setText(value);
		}
	}
}
