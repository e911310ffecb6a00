package com.selsaria.atpexplore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class EditorActivity extends AppCompatActivity implements
		PromptPasswordDlg.PasswordDialogListener,
		EditTextBackEvent.EditTextImeBackListener,
		SaveAsDlg.SaveAsDialogListener {
	private MenuItem mReadOnlyMenuItem;
	private LinearLayout mSearchNavContainer;
	protected EditTextBackEvent  mEditText;
	private ScrollView mScrollView;
	private TextView mTvPathToFile;

	private ArrayList<Integer> mSearchMatchList;
	private int mSearchCurrentIndex;
	private String mSearchFor;
	private boolean mReadOnly = false;
	private File mCurrentFile;
	private boolean mIsEncrypted;
	private String mSavedPW;
	private KeyListener mKeyListener = null;
	
	private static final String TAG = "AK:" + EditorActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		Toolbar myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		ImageView ivSortBy = myToolbar.findViewById(R.id.sort_by_iv);
		ivSortBy.setVisibility(View.GONE);
		TextView tvSortBy = myToolbar.findViewById(R.id.sort_by_tv);
		tvSortBy.setVisibility(View.GONE);
		TextView toolbarTitle = myToolbar.findViewById(R.id.toolbar_title);
		
		mSearchNavContainer = findViewById(R.id.search_nav_layout);
		mEditText = findViewById(R.id.editorText);
		mEditText.setOnEditTextImeBackListener(this);
		mScrollView = findViewById(R.id.editorScroll);
		mSearchMatchList = new ArrayList<>();
		mTvPathToFile = findViewById(R.id.tvPathToFile);
		// Saved before setReadOnly can null it, so switching back to edit mode can restore typing.
		mKeyListener = mEditText.getKeyListener();
		
		// Setup search nav button listeners here
		Button btnFirst = mSearchNavContainer.findViewById(R.id.search_nav_first);
		btnFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchFirstMatch();
			}
		});
		Button btnNext = mSearchNavContainer.findViewById(R.id.search_nav_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchNextMatch();
			}
		});
		Button btnPrev = mSearchNavContainer.findViewById(R.id.search_nav_prev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPrevMatch();
			}
		});
		Button btnLast = mSearchNavContainer.findViewById(R.id.search_nav_last);
		btnLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLastMatch();
			}
		});
		
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		mSavedPW = "";

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			Uri uri =  intent.getData();
			// Here the intent data is a directory, and the new file is untitled.txt inside it. Any
			// action other than create or edit opens the file read-only.
			if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
				mReadOnly = false;
				mCurrentFile = new File(uri.getPath(), "untitled.txt");
			} else if (action.equals(Intent.ACTION_EDIT)) {
				mReadOnly = false;
				mCurrentFile = new File(uri.getPath());
			} else {
				mReadOnly = true;
				mCurrentFile = new File(uri.getPath());
			}
			// Only this exact type opens through the password dialog. Any other type loads as
			// plain text.
			if (type.equals(MyMime.MIMETYPE_ATP_ENCRYPTED)) {
				mIsEncrypted = true;
			} else {
				mIsEncrypted = false;
			}
			// Also sets mSearchFor to "", which onPrepareOptionsMenu reads. On recreation the
			// value comes from the bundle instead.
			searchClearHighlight();
		} else {
			mSavedPW = savedInstanceState.getString("mSavedPW");
			mReadOnly = savedInstanceState.getBoolean("mReadOnly");
			mCurrentFile = new File(savedInstanceState.getString("mCurrentFile"));
			mIsEncrypted = savedInstanceState.getBoolean("mIsEncrypted");
			mSearchFor = savedInstanceState.getString("mSearchFor");
		}
		
		// remove the external storage part of the path
		String storagePath = Environment.getExternalStorageDirectory().getPath();
		// For example, storage "/storage/emulated/0" and parent "/storage/emulated/0/Docs" display
		// as "/Docs". A parent equal to the storage root displays as "".
		String parentPath = mCurrentFile.getParent();
		final String displayPath;
		if (parentPath.startsWith(storagePath)) {
			displayPath = parentPath.substring(storagePath.length());
		} else {
			displayPath = parentPath;
		}
		mTvPathToFile.setText(displayPath);

		// Runs before the menu is inflated, so only the editor and keyboard change here. The menu
		// item is null-checked inside.
		setReadOnly();
		toolbarTitle.setText(mCurrentFile.getName());
		// When the file is encrypted, the text arrives later through
		// onPWDialogPostDecryptedString. Cancelling that dialog closes the activity. On recreation
		// the editor keeps its restored text, and an open password dialog is restored with it.
		if (savedInstanceState == null) loadFile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_editor, menu);

		// We will change this item to reflect current mode
		mReadOnlyMenuItem = menu.findItem(R.id.menu_editor_readOnly);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Get search menu item
		MenuItem searchViewMenuItem = menu.findItem(R.id.editor_search);
		SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearchNav();
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				closeSearchNav();
				return false;
			}			
		});
		// Restore a previous search term
		if (!mSearchFor.isEmpty()) {
			searchView.setIconified(false);
			searchView.setQuery(mSearchFor, false);
		}
		searchView.setQueryHint("Search for");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				searchHighlight(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Only highlight once at least 3 characters are typed
				if (newText.length() < 3) {
					searchClearHighlight();
				} else {
					searchHighlight(newText);
				}
				return false;
			}
		});

	return true;
}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = true;
		int id = item.getItemId();
		
		switch (id) {
			case R.id.menu_editor_readOnly:
				mReadOnly = !mReadOnly;
				setReadOnly();
				break;
			case R.id.menu_editor_save:
				// Saves back to the same path, using whatever encryption the file currently has.
				saveFile(mCurrentFile.getPath(), mIsEncrypted);
				break;
			case R.id.menu_editor_save_as:
				saveAs();
				break;
			default:
				rval = super.onOptionsItemSelected(item);
				break;
		}
		
		return rval;
	}

	/**
	 * Handle when user presses the BACK button while keyboard is showing
	 */
	@Override
	public void onImeBack() {
		// If we are not in readOnly mode, make it readOnly
		if (!mReadOnly) {
			// Going read-only also hides the keyboard, so one back press leaves edit mode and
			// dismisses input.
			mReadOnly = true;
			setReadOnly();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// These keys must match the ones read in onCreate when savedInstanceState is not null.
		bundle.putBoolean("mReadOnly", mReadOnly);
		bundle.putBoolean("mIsEncrypted", mIsEncrypted);
		bundle.putString("mSavedPW", mSavedPW);
		bundle.putString("mCurrentFile", mCurrentFile.getPath());
		bundle.putString("mSearchFor", mSearchFor);
	}

	protected void loadFile() {
		if (mIsEncrypted) {
			loadEncryptedFile();
		} else {
			loadTextFile();
		}
	}

	/**
	 * Read the text file and load it into the EditText
	 */
	private void loadTextFile() {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mCurrentFile));
			String line;
			// readLine strips "\n", "\r" and "\r\n", and every line gets "\n" back. So saving
			// writes "\n" endings, and a last line always ends with one.
			while ((line = br.readLine()) != null) {
				sb.append( line );
				sb.append( '\n' );
			}
		} catch (FileNotFoundException e) {
			// A new file does not exist yet, so it starts empty.
			if (mCurrentFile.exists()) {
				Toast.makeText(this, "Cannot read " + mCurrentFile.getName(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (IOException e) {
			Toast.makeText(this, "Cannot read " + mCurrentFile.getName(), Toast.LENGTH_LONG).show();
			finish();
			return;
		} finally {
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		
		// Reached only when the whole file was read, or for a new file.
		mEditText.setText(sb);
	}
	
	// Ask for the password to decrypt
	private void loadEncryptedFile() {
		AppCompatDialogFragment dialog = PromptPasswordDlg.newInstance(PromptPasswordDlg.PW_TYPE_DECRYPT, mSavedPW, mCurrentFile.getPath());
		dialog.show(getSupportFragmentManager(), "PromptPWDialog");
	}

	private void openSearchNav() {
		mSearchNavContainer.setVisibility(View.VISIBLE);
		mTvPathToFile.setVisibility(View.GONE);
	}

	private void closeSearchNav() {
		mSearchNavContainer.setVisibility(View.GONE);
		mTvPathToFile.setVisibility(View.VISIBLE);
	}
	
	void saveAs() {
		// Launch dialog to ask for new filename and whether to encrypt
		AppCompatDialogFragment dialog = SaveAsDlg.newInstance(mCurrentFile.getPath(), mIsEncrypted);
		dialog.show(getSupportFragmentManager(), "SaveAsDialog");
	}
	
	/**
	 * Save the file
	 * @param currentPathToFile -- Path of the file to save to
	 * @param encrypt -- If true, will ask for a password and save encrypted
	 */
	protected void saveFile(String currentPathToFile, boolean encrypt) {
		if (encrypt) {
			saveEncryptedFile(currentPathToFile);
		} else {
			saveTextFile(currentPathToFile);			
		}
	}

	private void saveTextFile(String currentPathToFile) {
		String plaintext = mEditText.getText().toString();

		FileOutputStream os;
		try {
			// Overwrites the file rather than appending. getBytes uses the platform default
			// charset.
			os = new FileOutputStream(currentPathToFile, false);
			os.write(plaintext.getBytes());
			os.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		// Runs only when the write succeeded, and marks the file as not encrypted.
		setCurrentFile(currentPathToFile, false);
	}

	// Ask for the password to encrypt
	private void saveEncryptedFile(String currentPathToFile) {
		AppCompatDialogFragment dialog = PromptPasswordDlg.newInstance(PromptPasswordDlg.PW_TYPE_ENCRYPT, mSavedPW, currentPathToFile);
		dialog.show(getSupportFragmentManager(), "PromptPWDialog");
	}
	
	protected void setCurrentFile(String currentPathToFile, boolean encrypt) {
		mCurrentFile = new File(currentPathToFile);
		mIsEncrypted = encrypt;
		((TextView) findViewById(R.id.toolbar_title)).setText(mCurrentFile.getName());
	}
	
	private void setReadOnly() {
		// When readOnly = true, we are setting up for read and show Edit as an option
		// When readOnly = false, we are setting up to write and show ReadOnly as an option
		if (mReadOnly) {
			if (mReadOnlyMenuItem != null) {
				mReadOnlyMenuItem.setIcon(R.drawable.ic_mode_edit_black_24dp);
				mReadOnlyMenuItem.setTitle("Edit Text");
			}
			// Without a key listener the text cannot be typed into, but it stays selectable for
			// copying.
			mEditText.setKeyListener(null);
			mEditText.setTextIsSelectable(true);

			// Hide keyboard when we go to readOnly
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

			// This keeps the keyboard hidden even if screen rotates and textview recreates
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			if (mReadOnlyMenuItem != null) {
				mReadOnlyMenuItem.setIcon(R.drawable.ic_mode_edit_white_24dp);
				mReadOnlyMenuItem.setTitle("Read Only");
			}
			mEditText.setKeyListener(mKeyListener);
			mEditText.setTextIsSelectable(true);

			mEditText.setCursorVisible(true);

			// Show the keyboard when set read-only false
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, 0);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	// The path provided back from the Dialog will be a string with the filename appended
	@Override
	public void onSaveAsDialogSuccess(SaveAsDlg dialog) {
		String newFilename = dialog.getFullPath();
		boolean encrypt = dialog.getEncrypt();
		saveFile(newFilename, encrypt);
	}

	@Override
	public void onSaveAsDialogCancel(SaveAsDlg dialog) {}

	@Override
	public void onPWDialogSuccess(PromptPasswordDlg dialog) {
		String password = dialog.getPassword();
		// Kept so later password prompts for load or save are offered the same password.
		mSavedPW = password;
		String pathToFile = dialog.getPath();
		// After either encrypting or decrypting, the dialog's path becomes the current file and it
		// is marked encrypted.
		setCurrentFile(pathToFile, true);
	}

	@Override
	public void onPWDialogCancel(PromptPasswordDlg dialog) {
		// Exit the editor only when the cancelled dialog was for decrypting
		if (dialog.getEncryptOrDecrypt() == PromptPasswordDlg.PW_TYPE_DECRYPT) {
			finish();
		}
	}

	@Override
	public String onPWDialogRequestStringToEncrypt() {
		// Hands the dialog the editor's current text to encrypt.
		return mEditText.getText().toString();
	}

	@Override
	public void onPWDialogPostDecryptedString(String decryptedString) {
		// Receives the text produced by decryption and replaces the editor contents with it.
		mEditText.setText(decryptedString);
	}

	private void searchClearHighlight() {
		// Works on a copy and strips only BackgroundColorSpan, so other spans survive. setText
		// then replaces the displayed text.
		SpannableString spannableString = new SpannableString(mEditText.getText());
		BackgroundColorSpan[] backgroundSpans = spannableString.getSpans(
				0, spannableString.length(), BackgroundColorSpan.class);

		// Remove all previous matches
		for (BackgroundColorSpan span : backgroundSpans) {
			spannableString.removeSpan(span);
		}

		// Update display and clear mem
		mEditText.setText(spannableString);
		mSearchMatchList.clear();
		// -1 means no current match, and the stats then show "0/0".
		mSearchCurrentIndex = -1;
		mSearchFor = "";
		searchUpdateStats();
	}

	private void searchPositionToCurrentIndex() {
		// Map the match offset to its line and scroll to the top of that line.
		// Force a layout pass if the EditText has not been laid out yet.
		Layout layout = mEditText.getLayout();
		if (layout == null) {
			mEditText.onPreDraw();
			layout = mEditText.getLayout();
		}
		if (layout != null) {
			final int yPos = layout.getLineTop(layout.getLineForOffset(mSearchMatchList.get(mSearchCurrentIndex)));
			// Posted so the scroll happens after the pending layout. Scrolling right away could
			// use stale positions.
			mScrollView.post(new Runnable() {
				/**
				 * Scroll after the pending layout has been done.
				 */
				@Override
				public void run() {
					mScrollView.scrollTo(0, yPos);
				}
			});

			// Stats update only when a layout was available. Otherwise neither the scroll nor the
			// counter changes.
			searchUpdateStats();
		}
	}

	private void searchFirstMatch() {
		if (mSearchMatchList.size() > 0) {
			mSearchCurrentIndex = 0;
			searchPositionToCurrentIndex();
		}
	}

	private void searchNextMatch() {
		if (mSearchMatchList.size() > 0) {
			// Wraps around. With 3 matches, next from index 2 goes to 0.
			++mSearchCurrentIndex;
			if (mSearchCurrentIndex >= mSearchMatchList.size()) {
				mSearchCurrentIndex = 0;
			}
			searchPositionToCurrentIndex();
		}
	}

	private void searchPrevMatch() {
		if (mSearchMatchList.size() > 0) {
			// Wraps around. With 3 matches, previous from index 0 goes to 2.
			--mSearchCurrentIndex;
			if (mSearchCurrentIndex < 0) {
				mSearchCurrentIndex = mSearchMatchList.size() - 1;
			}
			searchPositionToCurrentIndex();
		}
	}

	private void searchLastMatch() {
		if (mSearchMatchList.size() > 0) {
			mSearchCurrentIndex = mSearchMatchList.size() - 1;
			searchPositionToCurrentIndex();
		}
	}

	/**
	 * Update the stats part of the search nav
	 */
	private void searchUpdateStats() {
		TextView tvStats = mSearchNavContainer.findViewById(R.id.search_nav_stats);
		if (tvStats != null) {
			if (mSearchMatchList.size() > 0) {
				// Shown 1-based. Index 0 of 5 matches reads "1/5".
				tvStats.setText( (mSearchCurrentIndex+1) + "/" + mSearchMatchList.size() );
			} else {
				tvStats.setText("0/0");
			}
		}
	}

	/**
	 * Highlight all instances of search term
	 * We will want to scroll to where the contents is
	 *
	 * @param input -- String to find within the text display and highlight
	 */
	private void searchHighlight(String input) {
		searchClearHighlight(); // removes existing spans and stats
		mSearchFor = input;

		String savedText = mEditText.getText().toString();
		CheckBox ignoreCase = mSearchNavContainer.findViewById(R.id.search_nav_ignore_case);
		// Both strings are lowercased for matching. Spans go on a copy of the original text, so
		// the displayed casing is kept.
		if (ignoreCase.isChecked()) {
			savedText = savedText.toLowerCase();
			input = input.toLowerCase();
		}
		SpannableString spannableString = new SpannableString(mEditText.getText());
		int indexOfKeyword = savedText.indexOf(input);
		while (indexOfKeyword >= 0) {
			mSearchMatchList.add(indexOfKeyword);
			spannableString.setSpan(new BackgroundColorSpan(Color.YELLOW),
					indexOfKeyword,
					indexOfKeyword + input.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Resumes after the end of the match, so matches never overlap. "aa" in "aaaa" matches
			// at 0 and 2, not at 1.
			indexOfKeyword = savedText.indexOf(input,
					indexOfKeyword + input.length());
		}

		mEditText.setText(spannableString);
		// Jumps to the first match, if any, and updates the counter.
		searchFirstMatch();
	}
}
