package com.selsaria.atpexplore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds FileListItem rows for MainActivity. Checkbox visibility follows mActivity.mMode at bind
 * time, so a mode change shows only after the rows are rebound.
 */
public class FileArrayAdapter extends RecyclerView.Adapter<FileArrayAdapter.ViewHolder> {
    private static final String TAG = "AK: FileArrayAdapter";

    private List<FileListItem> mFileList;
    private MainActivity mActivity;
    private MyMime mMyMime;

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView imageView;
        private final TextView tvName;
        private final TextView tvSize;
        private final TextView tvPermission;
        private final TextView tvDate;
        private final CheckBox cbEditSelect;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.list_row_container);
            imageView = v.findViewById(R.id.imageView);
            tvName = v.findViewById(R.id.tvName);
            tvSize = v.findViewById(R.id.tvSize);
            tvPermission = v.findViewById(R.id.tvPermission);
            tvDate = v.findViewById(R.id.tvDate);
            cbEditSelect = v.findViewById(R.id.edit_select);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getName() {
            return tvName;
        }

        public TextView getSize() {
            return tvSize;
        }

        public TextView getPermission() { return tvPermission; }

        public TextView getDate() {
            return tvDate;
        }

        public CheckBox getEditSelect() { return cbEditSelect; }

        public LinearLayout getContainer() { return container; }
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param activity MainActivity that owns the list
     * @param fileList List of FileListItem containing the data to populate views to be used
     * by RecyclerView.
     */
    public FileArrayAdapter(MainActivity activity, List<FileListItem> fileList) {
        mActivity = activity;
        mFileList = fileList;
        mMyMime = new MyMime();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.file_list_row, viewGroup, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Get element from dataset at this position and replace the
        // contents of the view with that element
        File file = mFileList.get(position).getFile();
        ImageView iv = viewHolder.getImageView();
        TextView size = viewHolder.getSize();
        TextView permission = viewHolder.getPermission();
        TextView tvDate = viewHolder.getDate();
        CheckBox cbEditSelect = viewHolder.getEditSelect();

        // If the list is in Edit mode, then we will see checkbox
        // input control at right side of each row
        if (mActivity.mMode == MainActivity.Mode.EDIT_SELECT) {
            cbEditSelect.setVisibility(View.VISIBLE);
            cbEditSelect.setChecked(mFileList.get(position).getSelected());
        } else {
            cbEditSelect.setVisibility(View.GONE);
        }

        Date date = new Date(file.lastModified());
        // Uses the default locale's short date and time style.
        tvDate.setText(DateFormat.getInstance().format(date));

        String strPermission = "";

        // Builds a string like "drwx" or "-r--", with "(h)" appended for hidden files. For
        // example, a readable, writable, hidden file gives "-rw-(h)".
        if ( file.isDirectory()) {
            strPermission += "d";
            // list() returns null when the directory cannot be listed, and the count then shows as
            // 0.
            String[] flist = file.list();
            int len = 0;
            if (flist != null) {
                len = flist.length;
            }
            size.setText(String.valueOf(len) + (len == 1 ? " item" : " items "));
            // An unreadable folder gets its own icon whatever its count. A readable one gets the
            // empty or full icon.
            if (file.canRead() ) {
                if (len == 0) {
                    // Empty folder
                    iv.setImageResource(R.drawable.ic_folder_graphite);
                } else {
                    // Full folder
                    iv.setImageResource(R.drawable.ic_folder_full);
                }
            } else {
                // No permissions folder
                iv.setImageResource(R.drawable.ic_folder_sakura);
            }
        } else {
            strPermission += "-";

            size.setText(MyUtils.readableFileSize(file.length()));
            setViewImage(file, viewHolder.getImageView());
        }
        if (file.canRead()) {
            strPermission += "r";
        } else {
            strPermission += "-";
        }
        if (file.canWrite()) {
            strPermission += "w";
        } else {
            strPermission += "-";
        }
        if (file.canExecute()) {
            strPermission += "x";
        } else {
            strPermission += "-";
        }

        if (file.isHidden()) {
            strPermission += "(h)";
        }
        permission.setText(strPermission);

        final TextView tv = viewHolder.getName();
        tv.setText(file.getName());

        viewHolder.getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onClick(v, position);
            }
        });
        viewHolder.getContainer().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mActivity.onLongClick(v, position);
                return true;
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mFileList == null ? 0 : mFileList.size();
    }

    /**
     * Only swaps the list. The caller must notify the adapter for the rows to refresh.
     */
    public void setData(List<FileListItem> data) {
        this.mFileList = data;
    }

    /**
     * Images and videos show a thumbnail of the file itself. Everything else gets an icon picked
     * by mime type, with a blank file as the default.
     */
    public void setViewImage(File file, ImageView view) {
        String mimetype = mMyMime.getMimeType(file, false);
        if (mimetype.startsWith("image/") || mimetype.startsWith("video/")) {
            // Load a thumbnail of the file itself
            GlideApp.with(mActivity)
                .load(file.getPath())
                .placeholder(R.drawable.ic_file_image)
                .into(view);
        } else {
            // Pick an icon by mime type
            int resid = R.drawable.ic_file_blank;
            // Each check matches a different type, so at most one applies.
            if (mimetype.startsWith("audio/")) resid = R.drawable.ic_file_audio;
            if (mimetype.equals("application/pdf")) resid = R.drawable.ic_file_pdf;
            if (mimetype.equals("application/zip")) resid = R.drawable.ic_file_zip;
            if (mimetype.equals("application/x-7z-compressed")) resid = R.drawable.ic_file_7z;
            if (mimetype.equals("application/msword")) resid = R.drawable.ic_file_document;
            if (mimetype.equals(MyMime.MIMETYPE_ATP_ENCRYPTED)) resid = R.drawable.ic_file_encrypt;
            if (mimetype.startsWith("text/")) resid = R.drawable.ic_file_text;

            // Icons also go through Glide, so any thumbnail request still pending on a recycled
            // view is replaced.
            GlideApp.with(mActivity)
                .load(resid)
                .placeholder(R.drawable.ic_file_image)
                .into(view);
        }
    }
}
