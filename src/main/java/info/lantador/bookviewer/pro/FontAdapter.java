/*
 * Renders font rows: the name, a check mark from the checked flag, and a cloud icon for
 * downloadable fonts that are not yet on disk. Rows for type 1 or type 2 fonts that are not
 * downloaded are dimmed to half alpha and disabled through isEnabled. Taps on the cloud icon go to
 * onDownloadClicked, which does nothing here and which FontListDialog overrides to start a
 * download.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FontAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Font> items;
    private int resId;

    public FontAdapter(Context context, int resource, ArrayList<Font> objects) {
        super(context, resource, objects);
        this.context = context;
        items = objects;
        resId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        TextView appInfoText1;
        ImageView cloud_image;
        ImageView checkbox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Font item = items.get(position);
        float alpha = 1.0f;

        // ViewHolder を用いた高速化
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resId, parent, false);
            holder = new ViewHolder();
            holder.appInfoText1 = (TextView) convertView.findViewById(R.id.list_row_text1);
            holder.checkbox =  (ImageView) convertView.findViewById(R.id.checkbox);
            holder.cloud_image = (ImageView) convertView.findViewById(R.id.cloud_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.appInfoText1.setText(item.displayName);
        // A missing downloadable font shows its size in whole MiB, rounded down: 5767168 bytes
        // gives "(5MB)", and anything under 1 MiB shows "(0MB)".
        if (item.type ==1 && !item.downloaded) {
            holder.cloud_image.setVisibility(View.VISIBLE);
            alpha = 0.5f;
            holder.appInfoText1.setText(item.displayName + "(" + String.valueOf(item.size / (1024*1024)) + "MB" + ")");
        } else if (item.type ==2 && !item.downloaded) {
            // カスタムフォントの場合
            alpha = 0.5f;
            // The custom font is dimmed when its file is missing, but it gets no cloud icon.
            holder.cloud_image.setVisibility(View.INVISIBLE);
        } else {
            holder.cloud_image.setVisibility(View.INVISIBLE);
        }
        holder.appInfoText1.setAlpha(alpha);


        if (item.checked == true) {
            holder.checkbox.setImageResource(R.drawable.ic_action_checked);
        } else {
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        }

        // ダウンロードアイコンのタップ
        holder.cloud_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured from this bind. Because the listener is replaced on
                // each bind, a recycled row reports the position it now shows.
                onDownloadClicked(v, position);
            }
        });
        return  convertView;
    }

    protected void onDownloadClicked(View v, int position) {
    }

    /**
    *   ダウンロードが終了していないリストアイテムをタップ出来なくするための対策
     */
    @Override
    public boolean isEnabled(int position) {
        // Uses the same conditions as the dimming in getView, so dimmed rows are exactly the
        // disabled ones.
        boolean ret = false;
        Font item = items.get(position);
        if (item.type == 1 && !item.downloaded) {
            ret = false;
        } else if (item.type == 2 && !item.downloaded) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

}
