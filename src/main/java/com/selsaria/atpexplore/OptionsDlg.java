/*
 * Shows four on/off switches preset from an OptionsDlgItems snapshot and hands the chosen values
 * back to the host activity. newInstance copies the four booleans into the fragment arguments, and
 * onCreateView reads them back into the switches. onAttach casts the host to
 * OptionsDialogListener, so the confirm button can report a fresh OptionsDlgItems through
 * onOptionsDialogSuccess before dismissing. Cancel only dismisses. The keys written in newInstance
 * and read in onCreateView must match.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class OptionsDlg extends AppCompatDialogFragment {

    private static final String TAG = "AK:" + OptionsDlg.class.getSimpleName();
    private SwitchCompat mSwShowRoot;
    private SwitchCompat mSwShowHidden;
    private SwitchCompat mSwUseViewer;
    private SwitchCompat mSwUseEditor;

    private Button mCancelButton;
    private Button mOptionsButton;
    Context mContext;
    OptionsDialogListener mListener;

    /**
     * The values go into the arguments Bundle rather than fields, because the framework keeps the
     * arguments when it recreates the fragment, so onCreateView can still read them then.
     */
    static OptionsDlg newInstance(OptionsDlgItems items) {
        OptionsDlg dialog = new OptionsDlg();
        Bundle args = new Bundle();
        args.putBoolean("showRoot", items.getShowRoot());
        args.putBoolean("showHidden", items.getShowHidden());
        args.putBoolean("useViewer", items.getUseViewer());
        args.putBoolean("useEditor", items.getUseEditor());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same fragment instance, with its fields and listener, across activity
        // recreation such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.options_dialog_layout, container, false);

        mCancelButton = v.findViewById(R.id.btnCancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClick();
            }
        });

        mOptionsButton = v.findViewById(R.id.btnOptions);
        mOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClick();
            }
        });

        mSwShowRoot = v.findViewById(R.id.options_show_root);
        mSwShowHidden = v.findViewById(R.id.options_show_hidden);
        mSwUseViewer = v.findViewById(R.id.options_use_viewer);
        mSwUseEditor = v.findViewById(R.id.options_use_editor);

        // Each switch starts from the value captured in newInstance. Edits are never written back
        // to the arguments, so only the confirm path reports them.
        mSwShowRoot.setChecked(getArguments().getBoolean("showRoot"));
        mSwShowHidden.setChecked(getArguments().getBoolean("showHidden"));
        mSwUseViewer.setChecked(getArguments().getBoolean("useViewer"));
        mSwUseEditor.setChecked(getArguments().getBoolean("useEditor"));
        
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OptionsDialogListener so we can send events to the host
            mListener = (OptionsDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
            + " must implement OptionsDialogListener");
        }
    }

    /**
     * Builds a new OptionsDlgItems from the switches as they are now, not the one given to
     * newInstance. Both buttons are disabled first, so a second tap cannot report again before
     * dismiss takes effect.
     */
    private void onPositiveButtonClick() {
        disableViews();
        OptionsDlgItems items = new OptionsDlgItems();
        items.setShowRoot(mSwShowRoot.isChecked());
        items.setShowHidden(mSwShowHidden.isChecked());
        items.setUseViewer(mSwUseViewer.isChecked());
        items.setUseEditor(mSwUseEditor.isChecked());
        mListener.onOptionsDialogSuccess(OptionsDlg.this, items);
        dismiss();
    }

    /**
     * Closes without calling either listener method, so the host keeps its previous options.
     */
    private void onNegativeButtonClick() {
        dismiss();
    }

    private void disableViews() {
        mOptionsButton.setEnabled(false);
        mCancelButton.setEnabled(false);
    }

    private void enableViews() {
        mOptionsButton.setEnabled(true);
        mCancelButton.setEnabled(true);
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface OptionsDialogListener {
        /**
         * Receives the dialog together with a newly built OptionsDlgItems holding the confirmed
         * switch values.
         */
        void onOptionsDialogSuccess(OptionsDlg dialog, OptionsDlgItems items);
        void onOptionsDialogCancel(OptionsDlg dialog);
    }
}
