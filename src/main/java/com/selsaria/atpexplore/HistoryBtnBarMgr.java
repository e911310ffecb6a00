package com.selsaria.atpexplore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Children are laid out as the home button at index 0, then separator and button pairs. Folder
 * buttons sit at even indices 2, 4 and so on, which stepBack and restore rely on.
 */
public class HistoryBtnBarMgr extends LinearLayout implements android.view.View.OnClickListener {

    private final String TAG = "AK: HistoryBtnBarMgr";

	private static final String KEY_HISTORY_SOURCE_ID = "historySourceId";
	private static final String KEY_HISTORY_BTN_COUNT = "historyButtonCount";
	private static final String KEY_HISTORY_BTN_ITEM = "historyButtonItem";
    protected String prefKey_AllButtons = "allHistoryButtons";
    protected String jsonKey_ButtonArray = "historyButtonArray";
	
	public static final int HISTORY_SOURCE_STORAGE = 0;
	public static final int HISTORY_SOURCE_ROOT = 1;
	
	private String mHistorySourcePath[];
	private int mHistorySourceId;
	
	MainActivity mActivity;
	HistoryBtnSelectListener mBtnSelectListener;
	HorizontalScrollView mHistoryScroll;
	SquareImageButton mHomeBtn;
	
	public HistoryBtnBarMgr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	public HistoryBtnBarMgr(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public HistoryBtnBarMgr(Context context) {
		super(context);
		this.init(context);
	}
	
	private void init(Context context) {

		mBtnSelectListener = null;
		// The context must be a MainActivity, or this cast throws.
		mActivity = (MainActivity)context;
		mHistoryScroll = null;
		
		//create the history sources
		mHistorySourcePath = new String[2];
		// The entry chosen by mHistorySourceId becomes the home button's path.
		mHistorySourcePath[HISTORY_SOURCE_STORAGE] = Environment.getExternalStorageDirectory().getPath();
		mHistorySourcePath[HISTORY_SOURCE_ROOT] = "/";
		mHistorySourceId = HISTORY_SOURCE_STORAGE;
		
		//add the home button, which is always the first (and possibly only) button
		createHomeBtn();
	}

	//add a button for the given folder name or path
	//forwarded to the main add method with default 'position' and 'offset' parameters
	public void addFolderBtn(File file) {
		addFolderBtn(file.getPath());
	}
	public void addFolderBtn(String path) {
		addFolderBtn(path, 0, 0);
	}

	//add a button for the given folder name or path
	public void addFolderBtn(String path, int position, int offset) {

		LayoutInflater inflater = LayoutInflater.from(mActivity);

		//add a separator before every button
		HalfSquareImageView separator = (HalfSquareImageView)inflater.inflate(
				R.layout.history_bar_separator, this, false);
		// The separator goes in before its button to keep the pair layout.
		addView(separator );

		//add the button to the bar
		Button btn = (Button)inflater.inflate(R.layout.history_btn_layout, 
				this, false);
		File file = new File(path);
		btn.setText(file.getName());		
		HistoryBtnTagData tagData = new HistoryBtnTagData(path, position, offset);
		btn.setTag(tagData);
		btn.setOnClickListener(this);
		addView(btn);
		
		//scroll to the end of the bar
		if (mHistoryScroll == null)
			mHistoryScroll = (HorizontalScrollView)getParent();
		// Posted rather than run now, since the new child is not laid out yet.
		mHistoryScroll.postDelayed(new Runnable() {							
			@Override
			public void run() {
				mHistoryScroll.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100L);	
	}
	
	private void createHomeBtn() {

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		mHomeBtn =  (SquareImageButton)inflater.inflate(R.layout.history_home_btn_layout, this, false);

		// Built in init, so the home button starts with the storage path; setHistorySourceId
		// replaces its tag.
		HistoryBtnTagData tagData = new HistoryBtnTagData(getHistorySourcePath());
		mHomeBtn.setTag(tagData);
		mHomeBtn.setOnClickListener(this);
		addView(mHomeBtn);
	}
	
	//removes all of the buttons after 'viewToKeep', plus the separators
	protected void chopBtnsAt(View viewToKeep) {

		int childCount = getChildCount();

		for (int i = childCount - 1; i >= 0; i--) {
			View v = getChildAt(i);
			if (v == viewToKeep	) {
				break;
			}
			removeViewAt(i);
		}
	}
	
	public int getHistorySourceId() {
		return mHistorySourceId;
	}
	
	public String getHistorySourcePath() {
		return mHistorySourcePath[mHistorySourceId];
	}
	
	public View getLastButton() {
		View v = null;
		if (getChildCount() > 0)
			v = getChildAt(getChildCount() -1);
		return v;
	}
	
	public HistoryBtnTagData getLastButtonData() {
		HistoryBtnTagData tagData = null;
		View v = getLastButton();
		if (v != null)
			tagData = (HistoryBtnTagData)v.getTag();
		
		return tagData;
	}
	
	public boolean isHomeRoot() {
		return getHistorySourceId() == HISTORY_SOURCE_ROOT;
	}
	
	@Override
	public void onClick(View v) {
		HistoryBtnTagData tagData = (HistoryBtnTagData)v.getTag();
				
		//remove anything to the right of this button
		chopBtnsAt(v);
		
		//report this back out
		if (mBtnSelectListener != null)
			mBtnSelectListener.onHistoryBtnClick(tagData);
	}
	
	//restore the stored history buttons here
	public void restore() {
		
		SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Falls back to storage when nothing was saved.
		mHistorySourceId = settings.getInt(KEY_HISTORY_SOURCE_ID, HISTORY_SOURCE_STORAGE);
		
		// Create and add the buttons to the history bar
		String strAllBtns = settings.getString(prefKey_AllButtons, "");
		if (!strAllBtns.isEmpty()) {
			try {
				JSONObject jsonAllBtns = new JSONObject(strAllBtns);
				JSONArray jsonBtnArray = jsonAllBtns.getJSONArray(jsonKey_ButtonArray);

                int child = 0;
                for (int i = 0; i < jsonBtnArray.length(); i++) {
					JSONObject jsonBtn = jsonBtnArray.getJSONObject(i);

					String path = jsonBtn.getString("path");
					int firstPosition = jsonBtn.getInt("firstPosition");
					int offset = jsonBtn.getInt("offset");

                    // Saved entry i is applied to child 2i, matching the pair layout. Existing
                    // buttons, including home, get their tags overwritten; missing ones are
                    // appended.
                    View v = getChildAt(child);
                    if (v != null) {
                        HistoryBtnTagData tagData = (HistoryBtnTagData) v.getTag();
                        tagData.path = path;
                        tagData.firstPosition = firstPosition;
                        tagData.offset = offset;
                    } else {
                        addFolderBtn(path, firstPosition, offset);
                    }
                    child += 2;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			// Clears any value under "jsonHistoryBtns"; the buttons stay under prefKey_AllButtons.
			editor.remove("jsonHistoryBtns");
		}

		// commit writes synchronously, on the calling thread.
		editor.commit();

	}
		
	//save the history buttons here		
	public void save() {

		SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_HISTORY_SOURCE_ID, mHistorySourceId);
		
		//save the history here		
		HistoryBtnTagData tagData = null;
		int childCount = getChildCount();
		try {
			JSONArray jsonBtnArr = new JSONArray();
			for (int i = 0 ; i < childCount ; i++) {
				View v = getChildAt(i);
				// Only buttons are stored, so array index i maps back to child 2i in restore.
				if (v instanceof HalfSquareImageView)
					continue;	//don't bother with separator buttons.
					
				JSONObject jsonBtnObj = new JSONObject();
				
				tagData = (HistoryBtnTagData)v.getTag();
				jsonBtnObj.put("path", tagData.path);
				jsonBtnObj.put("firstPosition", tagData.firstPosition);
				jsonBtnObj.put("offset", tagData.offset);
				
				jsonBtnArr.put(jsonBtnObj);
			}
			JSONObject jsonAllBtns = new JSONObject();
			jsonAllBtns.put(jsonKey_ButtonArray, jsonBtnArr);
			editor.putString(prefKey_AllButtons, jsonAllBtns.toString());
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		editor.commit();
	}
	
	public void setHistoryBtnClickListener(HistoryBtnSelectListener historyBtnClickListener) {
		mBtnSelectListener = historyBtnClickListener;
	}
	
	public void setHistorySourceId(int historySourceId) {
		mHistorySourceId = historySourceId;
		
		//remove all buttons to the right of the home button
		chopBtnsAt(mHomeBtn);
		
		//and update the home button's path, based on the new historySourceId
		mHomeBtn.setTag(new HistoryBtnTagData(getHistorySourcePath()));
	}
	
	//returns the tag data of the button one step back
	public HistoryBtnTagData stepBack() {
		int count = getChildCount();
		
		HistoryBtnTagData tag = null;
		// More than one child means at least one folder button exists. With home, sep, A, sep, B
		// (5 children), index 2 (A) is kept and returned. With only home, null is returned.
		if (count > 1) {
			View v = getChildAt(count-3);
			tag = (HistoryBtnTagData)v.getTag();
			chopBtnsAt(v);
		}
		return tag;
	}
}
