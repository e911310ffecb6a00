/*
 * Confirms and carries out a move or copy of the selected paths into one destination directory,
 * and reports the outcome to MainActivity. newInstance packs the type, path list and destination
 * into the arguments, and onCreate unpacks them. doMoveCopy drains mFileList and checks each
 * top-level path with getPromptReason. A conflict with no stored answer pauses the loop by showing
 * a prompt, and the prompt's buttons resume it through onPromptDialogClick. Once the list is
 * empty, every collected pair in mItemList is copied or renamed, and any failures are shown in the
 * dialog's error view.
 */
package com.selsaria.atpexplore;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class MoveCopyDialog extends DialogFragment {
    /**
     * Paths not yet checked, as given in the arguments; doMoveCopy removes them from the front, so
     * the list keeps its progress across each prompt round trip.
     */
    private ArrayList<String> mFileList;
    private String mDestination;
    /**
     * Flattened source/destination pairs, filled by updateItemList with each directory ahead of
     * its contents, so a COPY creates a folder before copying files into it.
     */
    private ArrayList<MoveCopyItem> mItemList;
    private MoveCopyType mType;

    /**
     * One stored answer per PromptFileReason, indexed by ordinal; NO_RESPONSE means the user must
     * be asked.
     */
    private PromptFileResponse mDefaultResponse[];

    private String TAG = "AK: MoveCopyDiaog";

    public enum MoveCopyType {MOVE, COPY}
    public enum PromptFileResponse {NO_RESPONSE, REPLACE, SKIP, RENAME}
    public enum PromptFileReason {NO_REASON, EXISTS,
        READ_DENIED, SOURCE_WRITE_DENIED, DEST_WRITE_DENIED}

    /**
     * A source file paired with where it will end up; the destination may or may not exist yet.
     */
    private class MoveCopyItem {
        private File src;
        private File dst;

        public MoveCopyItem(File src, File dst) {this.src = src; this.dst = dst;}
        public File getSrc() {return src;}
        public File getDst() {return dst;}
    }

    /**
     * The type travels as its ordinal and onCreate turns it back into the constant with
     * values()[ordinal].
     */
    public static MoveCopyDialog newInstance(MoveCopyType type, String dest,
                                             ArrayList<String> fileList) {
        MoveCopyDialog frag = new MoveCopyDialog();
        Bundle args = new Bundle();
        args.putInt("typeOrdinal", type.ordinal());
        args.putStringArrayList("fileList", fileList);
        args.putString("destination", dest);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close the dialog, so it closes through its buttons and
        // the matching MainActivity callback runs.
        setCancelable(false);

        int ordinal = this.getArguments().getInt("typeOrdinal");
        mType = MoveCopyType.values()[ordinal];
        mFileList = this.getArguments().getStringArrayList("fileList");
        mDestination = this.getArguments().getString("destination");
        mItemList = new ArrayList<MoveCopyDialog.MoveCopyItem>();
        // Sizing by the number of reasons gives every reason, NO_REASON included, a slot that
        // starts out asking the user.
        mDefaultResponse = new PromptFileResponse[PromptFileReason.values().length];
        for (int i = 0; i < mDefaultResponse.length; i++)
            mDefaultResponse[i] = PromptFileResponse.NO_RESPONSE;
    }

    @Override
    public View onCreateView(LayoutInflater
                                     inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.move_copy_dialog,
                        container, false);

        Dialog dlg = getDialog();
        String title = (mType == MoveCopyType.COPY) ? "TITLE! Copy Files" : "TITLE! Move Files";
        dlg.setTitle(title);

        TextView tv = rootView.findViewById(R.id.tvMCTitle);
        title = (mType == MoveCopyType.COPY) ? "Copy Files" : "Move Files";
        tv.setText(title);

        // Counts directories and files for the summary, e.g. 2 folders and 1 file give "2
        // Directories and 1 File selected."; an empty list gives just " selected.".
        int iDirs = 0;
        int iFiles = 0;
        TextView tvSummary = rootView.findViewById(R.id.tvMCSummary);
        StringBuilder sbSummary = new StringBuilder();
        for (int i = 0; i < mFileList.size(); i++) {
            File f = new File(mFileList.get(i));
            if (f.isDirectory()) {
                iDirs++;
            }
            else {
                iFiles++;
            }
        }
        if (iDirs > 0) {
            String str = String.format("%d %s", iDirs, ((iDirs == 1) ? "Directory" : "Directories"));
            sbSummary.append(str);
            if (iFiles > 0)
                sbSummary.append(" and ");
        }
        if (iFiles > 0) {
            String str = String.format("%d %s", iFiles, ((iFiles == 1) ? "File" : "Files"));
            sbSummary.append(str);
        }
        sbSummary.append(" selected.");
        tvSummary.setText(sbSummary.toString());

        TextView tvDestination = rootView.findViewById(R.id.tvMCDest);
        tvDestination.setText(mDestination);

        // An unwritable or missing destination is reported up front and leaves only Cancel usable,
        // because the OK button then gets no listener.
        boolean bOk = true;
        File dst = new File(mDestination);
        if (!dst.canWrite()) {
            TextView tvError = rootView.findViewById(R.id.tvMCError);
            tvError.setText("Cannot write to destination file.\nProcess Cancelled!");
            bOk = false;
        }

        Button btnCancel =
                rootView.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onMoveCopyDialogCancel();
                dismiss();
            }
        });

        Button btnOk = rootView.findViewById(R.id.moveOrCopy);
        title = (mType == MoveCopyType.COPY) ? "Copy" : "Move";
        btnOk.setText(title);
        if (!bOk) {
            btnOk.setEnabled(false);
        }
        else {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doMoveCopy();
                }
            });
        }

        return rootView;
    }

    /**
     * Adds the item, then recurses into a directory's children depth-first. Each child's
     * destination is built under the parent's destination, so a renamed folder carries its new
     * name down to its contents. An unlistable directory (null from listFiles) is added without
     * children, and children are never passed through getPromptReason.
     */
    private void updateItemList(MoveCopyItem item) {
        if (item.src.isDirectory()) {
            mItemList.add(item);
            File[] children = item.src.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                MoveCopyItem childItem = new MoveCopyItem(children[i],
                        new File(item.dst, children[i].getName()));
                updateItemList(childItem);
            }
        }
        else {
            mItemList.add(item);
        }
    }

    /**
     * Asks the user how to handle one conflicting top-level item. The three permission reasons set
     * skipOnly, which leaves only Skip and Cancel working. Each answer button closes this prompt
     * and hands its choice to onPromptDialogClick.
     */
    void dialogFilePrompt(final MoveCopyItem item, final PromptFileReason promptFileReason) {
        final Dialog dialog = new Dialog(getActivity());
        // Only its buttons close the prompt, so each answer carries on or cancels the work.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.file_exists_dialog);

        final CheckBox cbApplyToAll = dialog.findViewById(R.id.exists_apply_to_all);

        TextView title = dialog.findViewById(R.id.tvTitle);
        TextView msg = dialog.findViewById(R.id.tvExistsMsg);
        String fileOrFolder = (item.getSrc().isDirectory()) ? "Folder" : "File";
        boolean skipOnly = false;

        switch (promptFileReason) {
            case EXISTS:
                title.setText("Destination Exists");
                String existsText =
                        "%1$s  <font color=#cc0029>%2$s</font> found in destination directory <font color=#00cca3>%3$s</font>.<br><br>Select a replacement option below.";
                // The message names the folder that already holds the clash, which is the
                // destination's parent.
                msg.setText(MyUtils.fromHtml(String.format(existsText, fileOrFolder,
                        item.getSrc().getName(), item.getDst().getParentFile().getName())));
                break;

            case READ_DENIED:
                title.setText("Read Permission Denied.");
                String readDeniedText =
                        "<font color=#cc0029>%2$s</font> cannot be opened for reading.<br><br><font color=#cc0029>This %1$s must be skipped.</font>";
                msg.setText(MyUtils.fromHtml(
                        String.format(readDeniedText, fileOrFolder, item.getSrc().getName())));
                skipOnly = true;
                break;

            case SOURCE_WRITE_DENIED:
                title.setText("Write Permission Denied.");
                String sourceWriteDeniedText =
                        "<font color=#cc0029>%2$s</font> is read-only.<br><br><font color=#cc0029>This %1$s cannot be moved.</font>";
                msg.setText(MyUtils.fromHtml(
                        String.format(sourceWriteDeniedText, fileOrFolder, item.getSrc().getName())));
                skipOnly = true;
                break;

            case DEST_WRITE_DENIED:
                title.setText("Write Permission Denied.");
                String destWriteDeniedText =
                        "<font color=#cc0029>%2$s</font> is read-only.<br><br><font color=#cc0029>This %1$s cannot be copied.</font>";
                msg.setText(MyUtils.fromHtml(
                        String.format(destWriteDeniedText, fileOrFolder, item.getDst().getName())));
                skipOnly = true;
                break;
        }

        dialog.show();

        // Cancel closes both dialogs and drops the item and every path still in mFileList; nothing
        // is moved or copied.
        Button btnCancel = dialog.findViewById(R.id.exists_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MoveCopyDialog.this.dismiss();
                ((MainActivity) getActivity()).onMoveCopyDialogCancel();
            }
        });

        // Skip still goes through onPromptDialogClick, so an apply-to-all choice is stored and the
        // remaining paths get processed.
        Button btnSkip = dialog.findViewById(R.id.exists_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MoveCopyDialog.this.onPromptDialogClick(item, promptFileReason,
                        PromptFileResponse.SKIP, cbApplyToAll.isChecked());
            }
        });

        Button btnRename = dialog.findViewById(R.id.exists_rename);
        if (skipOnly) {
            //Disable the rename button
            btnRename.setEnabled(false);
        }
        else {
            btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    MoveCopyDialog.this.onPromptDialogClick(item, promptFileReason,
                            PromptFileResponse.RENAME, cbApplyToAll.isChecked());
                }
            });
        }

        Button btnReplace = dialog.findViewById(R.id.exists_replace);
        if (skipOnly) {
            //Disable the replace button
            btnReplace.setEnabled(false);
        }
        else {
            btnReplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    MoveCopyDialog.this.onPromptDialogClick(item, promptFileReason,
                            PromptFileResponse.REPLACE, cbApplyToAll.isChecked());
                }
            });
        }
    }

    /**
     * Applies the user's answer to the item that paused doMoveCopy, which has already been taken
     * off mFileList. It then stores the answer as the default for that reason if the box was
     * ticked, and re-enters doMoveCopy to continue with the next path.
     */
    public void onPromptDialogClick(MoveCopyItem item, PromptFileReason promptFileReason,
                                    PromptFileResponse promptFileResponse, boolean bApplyToAll) {
        switch (promptFileResponse) {
            case REPLACE:
                updateItemList(item);
                break;
            case RENAME:
                MoveCopyItem newItem = renameItem(item);
                updateItemList(newItem);
                break;
            case SKIP:
                //Do nothing
                break;
        }

        if (bApplyToAll) {
            addDfltResponse(promptFileReason, promptFileResponse);
        }

        doMoveCopy();
    }

    /**
     * Runs in two phases. First it classifies paths until a prompt is needed, in which case it
     * returns and is called again after the answer. Once every path is classified, it does the
     * file work over mItemList.
     */
    private void doMoveCopy() {
        //build list
        while (mFileList.size() > 0) {
            // Removing the path before it is classified means a prompted item is not met again
            // when the loop resumes; onPromptDialogClick deals with it instead.
            String strSrc = mFileList.remove(0);
            File src = new File(strSrc);
            File dst = new File(mDestination, src.getName());
            MoveCopyItem item = new MoveCopyItem(src, dst);

            PromptFileReason promptFileReason = getPromptReason(item);
            if (promptFileReason == PromptFileReason.NO_REASON) {
                updateItemList(item);
                continue;
            }

            // A stored answer handles repeat conflicts silently. For the permission reasons only
            // SKIP can be stored, since their other answer buttons are disabled.
            PromptFileResponse promptFileResponse = getDfltResponse(promptFileReason);
            switch (promptFileResponse) {
                case REPLACE:
                    updateItemList(item);
                    break;
                case RENAME:
                    MoveCopyItem newItem = renameItem(item);
                    updateItemList(newItem);
                    break;
                case SKIP:
                    continue;
                case NO_RESPONSE:
                    // Returning here keeps the file work from starting while paths are still
                    // unclassified.
                    dialogFilePrompt(item, promptFileReason);
                    return;
            }
        }

        //Do Move/Copy
        StringBuilder sbFailed = new StringBuilder();
        for (MoveCopyItem item : mItemList) {
            if (mType == MoveCopyType.COPY) {
                if (item.getSrc().isDirectory()) {
                    // An existing destination directory is reused, so REPLACE on a folder merges
                    // into it, and copyFileByChannel overwrites any files that are already there.
                    if (!item.getDst().exists())
                        item.getDst().mkdirs();
                }
                else {
                    try {
                        copyFileByChannel(item.src, item.dst);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A failed file is noted and the loop goes on with the remaining items.
                        sbFailed.append(item.getSrc().getName()).append('\n');
                    }
                }
            }
            else {
                // MOVE relies on File.renameTo() for every item, directories included. The children
                // of a moved directory are gone by then, and a directory that could not replace an
                // existing one has its children moved into it one by one.
                if (!item.getSrc().renameTo(item.getDst()) && item.getSrc().exists()
                        && !(item.getSrc().isDirectory() && item.getDst().isDirectory()))
                    sbFailed.append(item.getSrc().getName()).append('\n');
            }
        }
        // A failure is shown in the dialog, and only Cancel is left to close it.
        if (sbFailed.length() > 0) {
            String failed = (mType == MoveCopyType.COPY) ? "Could not copy:\n" : "Could not move:\n";
            ((TextView) getView().findViewById(R.id.tvMCError)).setText(failed + sbFailed);
            // mItemList still holds the finished items, so the disabled button keeps doMoveCopy
            // from running over them again.
            getView().findViewById(R.id.moveOrCopy).setEnabled(false);
            return;
        }
        ((MainActivity) getActivity()).onMoveCopyDialogOk();
        dismiss();
    }

    /**
     * Builds a free destination name by splitting at the last dot and inserting a counter. For
     * example, "report.pdf" becomes "report(1).pdf", then "report(2).pdf" while the earlier name
     * exists. ".bashrc" becomes "(1).bashrc", "notes." becomes "notes(1)", and "README" becomes
     * "README(1)". Only the destination changes; the source is kept.
     */
    private MoveCopyItem renameItem(final MoveCopyItem item) {
        String parent = item.dst.getParent();

        String name = item.dst.getName();
        String ext = "";
        int pos = name.lastIndexOf('.');
        if (pos == 0) {
            if (name.length() > 1)
                ext = name.substring(1);
            name = "";
        }
        else if (pos > 0) {
            if (pos < name.length() - 1) {
                ext = name.substring(pos + 1);
            }
            name = name.substring(0, pos);
        }

        File dst;
        int count = 0;
        do {
            count++;
            String newName = name + "(" + count + ")";
            if(!ext.isEmpty()) {
                newName += ".";
                newName += ext;
            }
            dst = new File(parent, newName);
        }
        while (dst.exists());

        MoveCopyItem newItem = new MoveCopyItem(item.src, dst);
        return newItem;
    }

    //Utility Methods
    public static void copyFileByChannel(File source, File dest) throws IOException {
        // Creates any missing parent directories and an empty target file before opening the
        // channels.
        if (!dest.getParentFile().exists())
            dest.getParentFile().mkdirs();

        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(dest).getChannel();
            long lBytes = 0;
            // transferFrom may move fewer bytes than asked, so the loop advances the write
            // position by each returned count. For example, with a 10 MB source, a first call
            // moving 8 MB makes the next call request the last 2 MB at offset 8 MB. A zero-length
            // source skips the loop and leaves an empty file.
            while (lBytes < src.size()) {
                lBytes += dst.transferFrom(src, lBytes, src.size() - lBytes);
            }
        } finally {
            // Both channels are closed whether or not the copy threw, and the exception still
            // reaches the caller.
            if(src != null) src.close();
            if(dst != null) dst.close();
        }
    }

//Default Response functions
    public void addDfltResponse(PromptFileReason reason, PromptFileResponse response) {
        // The first answer stored for a reason wins, later apply-to-all choices for it are
        // ignored, and NO_REASON is never stored.
        if (reason != PromptFileReason.NO_REASON &&
                mDefaultResponse[reason.ordinal()] == PromptFileResponse.NO_RESPONSE)
            mDefaultResponse[reason.ordinal()] = response;
    }

    public PromptFileResponse getDfltResponse(PromptFileReason reason) {
        // doMoveCopy calls this only for real conflicts, so the NO_REASON slot is not read there.
        return mDefaultResponse[reason.ordinal()];
    }

    //Prompt Reason
    public PromptFileReason getPromptReason(MoveCopyItem item) {
        // The check order sets priority: an unreadable source, then an existing unwritable
        // destination, then (for MOVE only) an unwritable source, then plain existence. For
        // example, an existing read-only destination reports DEST_WRITE_DENIED rather than EXISTS.
        if (!item.src.canRead())
            return PromptFileReason.READ_DENIED;
        if (item.dst.exists() && !item.dst.canWrite())
            return PromptFileReason.DEST_WRITE_DENIED;
        if (mType == MoveCopyType.MOVE && !item.src.canWrite())
            return PromptFileReason.SOURCE_WRITE_DENIED;
        if (item.dst.exists())
            return PromptFileReason.EXISTS;

        return PromptFileReason.NO_REASON;
    }
}
