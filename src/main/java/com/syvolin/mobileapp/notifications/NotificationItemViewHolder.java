/*
 * Binds one stored notification to a list row through easyadapter. The annotations tie the row
 * layout and its five TextViews to fields, and onSetValues fills them from a
 * NotificationStorageItem each time a row is shown.
 */
package com.syvolin.mobileapp.notifications;

import android.view.View;
import android.widget.TextView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageItem;
import com.syvolin.mobileapp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.notification_item)
public class NotificationItemViewHolder extends ItemViewHolder<NotificationStorageItem> {
    @ViewId(R.id.notification_item_textView_message)
    TextView txtViewMessage;
    @ViewId(R.id.notification_item_textView_name)
    TextView txtViewName;
    @ViewId(R.id.notification_item_textView_partition)
    TextView txtViewPartition;
    @ViewId(R.id.notification_item_textView_time)
    TextView txtViewTime;
    @ViewId(R.id.notification_item_textView_time_sent)
    TextView txtViewTimeSent;

    public NotificationItemViewHolder(View view) {
        super(view);
    }

    @Override
    public void onSetValues(NotificationStorageItem item, PositionInfo positionInfo) {
        // Gives the day, short month name, four-digit year and 24-hour time in the device locale;
        // a new formatter is built for each bind.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault());
        // Only the text after the last colon is shown, trimmed, so "Zone 3: Front door open"
        // displays "Front door open"; an empty message or one with no colon shows blank.
        if (Utils.StringIsNullOrEmpty(item.Message) || item.Message.indexOf(':') == -1)
            txtViewMessage.setText("");
        else {
            String message = item.Message.substring(item.Message.lastIndexOf(':') + 1).trim();
            txtViewMessage.setText(message);
        }

        txtViewName.setText(item.AlarmName);
        txtViewPartition.setText(item.Partition);
        // The time the item was stored and the time it was sent are shown in separate fields.
        txtViewTime.setText(dateFormat.format(item.DateAdded));
        txtViewTimeSent.setText(dateFormat.format(item.DateSent));
    }
}
