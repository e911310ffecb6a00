/*
 * Lets the user pick a file name in the same folder as a given path, turn encryption on or off,
 * and confirm the save, then hands the decision to the host activity. newInstance stores the
 * starting path and encrypt flag. onCreateView splits the path into a folder, kept in mPath, and a
 * base name without extension, which fills the name field. On confirm the full path is rebuilt
 * from the folder, the typed name and an extension chosen by the encrypt switch. An existing file
 * blocks the save unless the replace switch is on. getFullPath and getEncrypt read the live views.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class SaveAsDlg extends AppCompatDialogFragment {

    private static final String TAG = "AK:" + SaveAsDlg.class.getSimpleName();

    private SwitchCompat mSwEncrypt;
    private SwitchCompat mSwReplace;
    private Button mSaveAsButton;
    private Button mCancelButton;
    private EditText mFilenameEditText;
    private TextView mTvMessage;

    Context mContext;
    SaveAsDialogListener mListener;

    /**
     * Parent folder of the starting path with no trailing separator; getFullPath adds the
     * separator.
     */
    String mPath;

    /**
     * pathToFile must be non-null and have a parent, because onCreateView calls
     * getParentFile().isDirectory() on it.
     */
    static SaveAsDlg newInstance(String pathToFile, boolean encrypt) {
        SaveAsDlg dialog = new SaveAsDlg();
        Bundle args = new Bundle();
        args.putString("pathToFile", pathToFile);
        args.putBoolean("encrypt", encrypt);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with mPath and the listener, across activity recreation such as
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.save_as_dialog_layout, container, false);

        mCancelButton = v.findViewById(R.id.btnCancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClick();
            }
        });

        mSaveAsButton = v.findViewById(R.id.btnSaveAs);
        mSaveAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClick();
            }
        });

        String pathToFile = getArguments().getString("pathToFile");
        File file = new File(pathToFile);

        if (!file.getParentFile().isDirectory()) {
            // TODO: fail
        }

        mPath = file.getParent();
        String filename = file.getName();
        // Only the last extension is removed, so "a.tar.gz" becomes "a.tar". A name starting with
        // a dot, such as ".txt", becomes empty and leaves Save As disabled.
        int pos = filename.lastIndexOf('.');
        if (pos >= 0) filename = filename.substring(0, pos);

        mFilenameEditText = v.findViewById(R.id.save_as_filename);
        // The watcher is attached before setText, so filling in the name already sets the Save As
        // state.
        mFilenameEditText.addTextChangedListener(filenameWatcher);
        mFilenameEditText.setText(filename);
        if (filename.isEmpty()) mSaveAsButton.setEnabled(false);
        // Moves the cursor to the end, then selectAll highlights the whole name so that typing
        // replaces it.
        mFilenameEditText.setSelection(filename.length());
        mFilenameEditText.selectAll();

        mTvMessage = v.findViewById(R.id.tvSaveAsMessage);

        mSwEncrypt = v.findViewById(R.id.save_as_encrypt);
        // Only encrypt is preset; the replace switch keeps its layout default.
        mSwEncrypt.setChecked(getArguments().getBoolean("encrypt"));

        mSwReplace = v.findViewById(R.id.save_as_replace);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SaveAsDialogListener so we can send events to the host
            mListener = (SaveAsDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SaveAsDialogListener");
        }
    }

    private final TextWatcher filenameWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // left empty on purpose
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // left empty on purpose
        }

        // Save As stays enabled only while the name field is non-empty.
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                mSaveAsButton.setEnabled(false);
            } else {
                mSaveAsButton.setEnabled(true);
            }
        }
    };

    public String getFullPath() {
        String extension = mSwEncrypt.isChecked() ? ".atp0" : ".txt";
        return mPath + File.separator + mFilenameEditText.getText().toString() + extension;
    }

    public boolean getEncrypt() {
        return mSwEncrypt.isChecked();
    }

    /**
     * Controls are disabled during the check. If the file exists and replace is off, a message
     * appears and the controls return so the name can be changed. Otherwise the host is called
     * before dismiss, so it can still read getFullPath and getEncrypt.
     */
    private void onPositiveButtonClick() {
        disableViews();

        File file = new File(getFullPath());
        if (!mSwReplace.isChecked() && file.exists()) {
            mTvMessage.setText("File exists.\nUse switch to replace.");
            enableViews();
        }
        else {
            mListener.onSaveAsDialogSuccess(SaveAsDlg.this);
            dismiss();
        }
    }

    private void onNegativeButtonClick() {
        // Cancel dismisses, then tells the host.
        dismiss();
        mListener.onSaveAsDialogCancel(SaveAsDlg.this);
    }

    private void disableViews() {
        mSaveAsButton.setEnabled(false);
        mCancelButton.setEnabled(false);
        mFilenameEditText.setEnabled(false);
    }

    private void enableViews() {
        mSaveAsButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mFilenameEditText.setEnabled(true);
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface SaveAsDialogListener {
        void onSaveAsDialogSuccess(SaveAsDlg dialog);
        void onSaveAsDialogCancel(SaveAsDlg dialog);
    }
}
