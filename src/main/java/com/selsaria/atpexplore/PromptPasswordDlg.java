/*
 * Asks for a password and then either encrypts text supplied by the host activity into a file, or
 * decrypts that file into text, running AtpAES on a background thread. onCreate reads the mode,
 * starting password and file path from the arguments. The confirm button starts an EncryptTask or
 * a DecryptTask, which shows the progress row and runs AtpAES off the main thread. Back on the
 * main thread, the task either shows an error and re-enables input, or reports success through
 * PasswordDialogListener and dismisses. In decrypt mode, Back closes the dialog and finishes the
 * host.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PromptPasswordDlg extends AppCompatDialogFragment{

    private static final String TAG = "AK:" + PromptPasswordDlg.class.getSimpleName();
    private TextView mTvError;
    private TextView mTvFilename;
    private EditText mPwEditText;
    private Button mPositiveButton;
    private Button mCancelButton;
    private File mFile;
    private String mSavedPassword;
    private String mErrorMsg;
    /**
     * Holds PW_TYPE_ENCRYPT or PW_TYPE_DECRYPT. Any other value matches no case in
     * onPositiveButtonClick, so no task starts.
     */
    private int mEncryptOrDecrypt;
    /**
     * Made visible in each task's onPreExecute and hidden again in its onPostExecute.
     */
    private LinearLayout mProgressLayout;
    Context mContext;
    PasswordDialogListener mListener;
    public static final int PW_TYPE_ENCRYPT = 0;
    public static final int PW_TYPE_DECRYPT = 1;

    /**
     * pwInit must be non-null, because onCreateView calls isEmpty on it. filePath must be
     * non-null, because onCreate wraps it in a File.
     */
    static PromptPasswordDlg newInstance(int encryptOrDecrypt, String pwInit, String filePath) {
        PromptPasswordDlg dialog = new PromptPasswordDlg();
        Bundle args = new Bundle();
        args.putInt("encryptOrDecrypt", encryptOrDecrypt);
        args.putString("pwInit", pwInit);
        args.putString("filePath", filePath);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEncryptOrDecrypt = getArguments().getInt("encryptOrDecrypt");
        mSavedPassword = getArguments().getString("pwInit");
        // The same File is the write target when encrypting and the read source when decrypting.
        mFile = new File(getArguments().getString("filePath"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prompt_pw_dialog_layout, container, false);

        mCancelButton = v.findViewById(R.id.ppwCancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClick();
            }
        });

        mPositiveButton = v.findViewById(R.id.ppwPositive);
        if (mSavedPassword.isEmpty()) mPositiveButton.setEnabled(false);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClick();
            }
        });

        mTvFilename = v.findViewById(R.id.tvFilename);
        mTvFilename.setText(mFile.getName());

        mPwEditText = v.findViewById(R.id.pw);
        mPwEditText.addTextChangedListener(passwordWatcher);
        // The watcher is attached before setText, so setting the starting text at once runs
        // afterTextChanged and sets confirm to match it.
        mPwEditText.setText(mSavedPassword);

        mTvError = v.findViewById(R.id.tvError);
        mTvError.setText(mErrorMsg);

        mProgressLayout = v.findViewById(R.id.progress_layout);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PasswordDialogListener so we can send events to the host
            mListener = (PasswordDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement PasswordDialogListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().setCanceledOnTouchOutside(false);   // If user touches outside, the dialog remains.

        // Opens the soft keyboard with the dialog so the password can be typed straight away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Acting only on ACTION_UP makes Back finish the host once per press. Returning
                // false leaves every other key, and Back in encrypt mode, to the dialog's default
                // handling.
                boolean rval = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (mEncryptOrDecrypt == PW_TYPE_DECRYPT) {
                            // Only when decrypting should the activity terminate on back button.
                            // So let cancel button take care of the other cases.
                            getDialog().dismiss();
                            getDialog().getOwnerActivity().finish();
                            rval = true;
                        }
                    }
                }
                return rval;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Keeps confirm enabled only while the field has text. The check uses the raw length, so
     * spaces alone enable it, even though getPassword trims them to an empty string.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // left empty on purpose
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // left empty on purpose
        }

        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                mPositiveButton.setEnabled(false);
            } else {
                mPositiveButton.setEnabled(true);
            }
        }
    };

    /**
     * Input is disabled first so a second task cannot start while one runs. In encrypt mode the
     * host is asked on the main thread for the text to write. Both tasks receive the password as
     * params[0].
     */
    private void onPositiveButtonClick() {
        disableViews();
        switch (mEncryptOrDecrypt) {
            case PW_TYPE_ENCRYPT: {
                String[] params = new String[2];
                params[0] = getPassword();
                params[1] = mListener.onPWDialogRequestStringToEncrypt();
                EncryptTask encryptTask = new EncryptTask();
                encryptTask.execute(params);
                break;
            }
            case PW_TYPE_DECRYPT: {
                String[] params = new String[1];
                params[0] = getPassword();
                DecryptTask decryptTask = new DecryptTask();
                decryptTask.execute(params);
                break;
            }
            default:;
        }
    }

    private void onNegativeButtonClick() {
        // Hides the soft keyboard before closing, because onActivityCreated asked for it to be
        // visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getDialog().dismiss();
        mListener.onPWDialogCancel(this);
    }

    private void disableViews() {
        mPositiveButton.setEnabled(false);
        mCancelButton.setEnabled(false);
        mPwEditText.setEnabled(false);
    }

    private void enableViews() {
        mPositiveButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mPwEditText.setEnabled(true);
    }
    // These are for the host activity
    public interface PasswordDialogListener {
        String onPWDialogRequestStringToEncrypt();
        void onPWDialogPostDecryptedString(String str);
        void onPWDialogSuccess(PromptPasswordDlg dialog);
        void onPWDialogCancel(PromptPasswordDlg dialog);
    }

    /**
     * Leading and trailing whitespace is dropped, so typing " abc " encrypts or decrypts with
     * "abc".
     */
    public String getPassword() {
        return mPwEditText.getText().toString().trim();
    }

    public int getEncryptOrDecrypt() { return mEncryptOrDecrypt; }

    public String getPath() {
        return mFile.getPath();
    }



    /**
     * Reads the encrypted file at mFile and returns its decrypted text, or an error message with
     * errorFound set.
     */
    private class DecryptTask extends AsyncTask<String, Void, String> {
        /**
         * Both the decrypted text and an error message come back as the String result.
         * doInBackground sets this flag so onPostExecute can tell them apart.
         */
        private boolean errorFound;

        @Override
        protected void onPreExecute() {
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String ... params) {
            errorFound = false;
            int len;
            // ByteArrayOutputStream takes an int capacity, so the file length is capped at
            // Integer.MAX_VALUE. This only sizes the initial buffer; the stream still grows or
            // stays smaller as the output requires.
            if (mFile.length() > Integer.MAX_VALUE) len = Integer.MAX_VALUE;
            else len = (int) mFile.length();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(len);
            String password = params[0];
            StringBuilder stringBuilder = new StringBuilder();
            InputStream inputStream;
            Reader inputReader;
            BufferedReader bufferedReader;

            try {
                inputStream = new FileInputStream(mFile);
                // AtpAES reads ciphertext from the file stream and writes plaintext into
                // byteStream. That buffer is then read back as text in the platform default
                // charset.
                AtpAES.decrypt(password.toCharArray(), inputStream, byteStream);
                inputReader = new InputStreamReader(new ByteArrayInputStream(byteStream.toByteArray()));
                bufferedReader = new BufferedReader(inputReader);
                String line;
                // readLine drops line terminators and each line gets '\n' appended. For example
                // "a\r\nb" becomes "a\nb\n", so non-empty output always ends in '\n'.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
                bufferedReader.close();
            }
            catch (AtpAES.InvalidPasswordException e) {
                errorFound = true;
                // Each failure returns a readable message in place of text; errorFound is what
                // marks it as an error.
                return "Incorrect password.";
            }
            catch (AtpAES.InvalidAESStreamException e) {
                errorFound = true;
                return "Invalid AES stream.";
            }
            catch (AtpAES.StrongEncryptionNotAvailableException e) {
                errorFound = true;
                return "Strong encryption not available.";
            }
            catch (java.io.IOException e) {
                errorFound = true;
                return "General error: " + e.getMessage();
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressLayout.setVisibility(View.GONE);
            if (errorFound) {
                mTvError.setText(result);
                enableViews();
            }
            else {
                mListener.onPWDialogPostDecryptedString(result);
                mListener.onPWDialogSuccess(PromptPasswordDlg.this);
                dismiss();
            }
        }
    }

    /**
     * Writes the host's text to mFile, encrypted with the typed password. Returns an empty string
     * on success, or an error message with errorFound set.
     */
    private class EncryptTask extends AsyncTask<String, Void, String> {
        private boolean errorFound;

        @Override
        protected void onPreExecute() {
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String ... params) {
            errorFound = false;
            String password = params[0];
            String textToEncrypt = params[1];
            // getBytes uses the platform default charset, matching the default-charset reader that
            // DecryptTask uses to turn the bytes back into text.
            InputStream inputStream = new ByteArrayInputStream(textToEncrypt.getBytes());

            try {
                // createNewFile runs only for a missing file. Opening the stream with append false
                // truncates an existing one, so its old content is replaced.
                if (!mFile.exists()) mFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(mFile, false);
                AtpAES.encrypt(128, password.toCharArray(), inputStream, outputStream);
            }
            catch (AtpAES.InvalidKeyLengthException e) {
                errorFound = true;
                return "Invalid key length.";
            }
            catch (AtpAES.StrongEncryptionNotAvailableException e) {
                errorFound = true;
                return "Strong encryption not available.";
            }
            catch (java.io.FileNotFoundException e) {
                errorFound = true;
                return "File not found.";
            }
            catch (java.io.IOException e) {
                errorFound = true;
                return "Unexpected error.";
            }

            // The result is not shown on success; onPostExecute checks only errorFound.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressLayout.setVisibility(View.GONE);
            if (errorFound) {
                mTvError.setText(result);
                enableViews();
            }
            else {
                // Encrypt mode passes no text back; it only reports success.
                mListener.onPWDialogSuccess(PromptPasswordDlg.this);
                dismiss();
            }
        }
    }
}
