/*
 * Provides an abstract, searchable pick list loaded from a raw JSON resource and grouped under
 * headings. A subclass calls loadData with a resource ID and two keys. The first key names an
 * array of heading strings. The second names an object that maps each heading to an array of
 * objects, each with a "text" field. updateSearchResults rebuilds a flat list of heading rows,
 * each followed by its matching items, and runs again on every search edit. Tapping an item
 * returns its text and the object's JSON string as RESULT_OK extras and finishes.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.clinicalsense.helper.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChooserActivity extends Activity {

	private static final String LOG_TAG = ChooserActivity.class.getSimpleName();
	public static final String NAME_EXTRA_KEY = "name";
	public static final String ORIGINAL_JSON_EXTRA_KEY = "original_json";

	protected ListView listView;
	protected TextView emptyText;
	protected EditText searchInput;

	protected ChooserListAdapter adapter;
	protected List<Entry> entries;
	protected List<String> headings;
	protected JSONObject jsonData;
	
	/**
	 * Starts empty, so the first load shows every entry.
	 */
	protected String filter = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooser);

		// ADAPTER
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new ChooserListAdapter(this, new ArrayList<Entry>());
		listView.setAdapter(adapter);
		// Heading rows are disabled through isEnabled, so the rows reaching here are items with
		// non-null originalJson.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Entry entry = adapter.getItem(position);
				Intent returnIntent = new Intent();
				returnIntent.putExtra(NAME_EXTRA_KEY, entry.name);
				returnIntent.putExtra(ORIGINAL_JSON_EXTRA_KEY, entry.originalJson);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});

		// EMPTY TEXT
		emptyText = (TextView) findViewById(android.R.id.empty);
		listView.setEmptyView(emptyText);

		// SEARCH INPUT
		searchInput = (EditText) findViewById(R.id.search_input);
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Every edit re-filters the whole data set from scratch.
			public void afterTextChanged(Editable s) {
				filter = s.toString();
				updateSearchResults(filter);
			}
		});
	}

	/**
	 * If reading fails, nothing is updated and the list keeps its previous contents. If parsing
	 * fails partway, the call still falls through to updateSearchResults with whatever was set.
	 */
	protected void loadData(int rawResourceId, String headingsKey, String contentKey) {
		FileHelper fileHelper = new FileHelper(this);
		JSONObject json = null;
		try {
			json = fileHelper.readJSONObject(rawResourceId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot read " + rawResourceId, e);
			return;
		}
		try {
			// HEADINGS
			JSONArray headingsArray = json.getJSONArray(headingsKey);
			headings = new ArrayList<String>(headingsArray.length());
			for (int i = 0; i < headingsArray.length(); i++) {
				headings.add(headingsArray.getString(i));
			}
			// ALL DATA
			jsonData = json.getJSONObject(contentKey);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parse " + rawResourceId, e);
		}
		// Applies the current filter, so text typed before the data loaded still takes effect.
		updateSearchResults(filter);
	}

	protected void updateSearchResults(String pFilter) {
		// The query is trimmed and lowercased. Queries shorter than 2 characters match everything,
		// so "a" lists all items, while "ASTH" matches "Asthma" through a lowercase contains
		// check.
		String s = pFilter.trim().toLowerCase();
		entries = new ArrayList<Entry>();
		try {
			for (String heading : headings) {
				ArrayList<Entry> matchedEntries = new ArrayList<Entry>();
				// Each heading must exist as an array in jsonData; a missing one throws and ends
				// the scan.
				JSONArray arr = jsonData.getJSONArray(heading);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String text = obj.getString("text");
					if (s.length() < 2 || text.toLowerCase().contains(s)) {
						matchedEntries.add(new Entry(text, obj.toString(), false));
					}
				}
				// Headings with no matching items are left out entirely, so no heading row appears
				// without items.
				if (!matchedEntries.isEmpty()) {
					entries.add(new Entry(heading, null, true));
					entries.addAll(matchedEntries);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing json data", e);
		}
		adapter.update(entries);
	}

	// ADAPTERS
	protected class ChooserListAdapter extends ArrayAdapter<Entry> {

		private List<Entry> entries;
		private LayoutInflater inflater;

		public ChooserListAdapter(Context context, List<Entry> entries) {
			// No layout resource is given because getView inflates its own layouts.
			super(context, -1, entries);
			this.entries = entries;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a heading and type 1 an item. Declaring two types makes the list recycle
			// only views of the same layout, which getView relies on when it reuses convertView's
			// Holder.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).isHeader ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !getItem(position).isHeader;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean isHeader = getItemViewType(position) == 0;
			Holder holder;
			if (convertView == null) {
				// A heading or item layout is inflated according to the row type. Both layouts
				// must contain a TextView with id name, because Holder looks it up.
				convertView = inflater.inflate(isHeader ? R.layout.item_chooser_header : R.layout.item_chooser, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.update(getItem(position));

			return convertView;
		}

		/**
		 * this.entries is the same list given to the ArrayAdapter constructor, so replacing its
		 * contents in place changes what the adapter shows before it is notified.
		 */
		public void update(List<Entry> entries) {
			this.entries.clear();
			this.entries.addAll(entries);
			notifyDataSetChanged();
		}

		private class Holder {
			private TextView text;

			public Holder(View view) {
				text = (TextView) view.findViewById(R.id.name);
			}

			public void update(Entry entry) {
				text.setText(entry.name);
			}
		}
	}

	/**
	 * Heading entries have isHeader set and a null originalJson. Item entries carry the source
	 * object's JSON string for the result intent.
	 */
	protected class Entry {
		public String name;
		public String originalJson;
		public boolean isHeader;

		public Entry(String name, String originalJson, boolean isHeader) {
			this.name = name;
			this.originalJson = originalJson;
			this.isHeader = isHeader;
		}
	}
}
