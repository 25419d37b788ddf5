/*
 * Holds the views of one diagnostics row and fills them from a DiagnosticsDisplayItem. Each row
 * layout has both a header section and a content section; setViewValues shows exactly one of them,
 * depending on the item's ViewType, and for content rows picks one of four shared icons from the
 * item's IconState.
 */
package com.syvolin.mobileapp.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.DiagnosticsDisplayItem;

public class DiagnosticsItemViewHolder  extends RecyclerView.ViewHolder
{
    /**
     * The four icons are static, so all holders share them; each new holder reloads them from its
     * own view's resources.
     */
    private static Drawable icon_question;
    private static Drawable icon_ticked;
    private static Drawable icon_crossed;
    private static Drawable icon_info;
    private View viewHeader;
    private View viewContent;
    private TextView textHeader;
    private TextView text;
    private ImageView icon;

    public DiagnosticsItemViewHolder(View view){
        super(view);
        icon_question = view.getResources().getDrawable(R.drawable.round_question_mark);
        icon_ticked = view.getResources().getDrawable(R.drawable.zone_ready_green);
        icon_crossed = view.getResources().getDrawable(R.drawable.zone_ready_red);
        icon_info = view.getResources().getDrawable(R.drawable.info_icon);
        viewHeader = view.findViewById(R.id.diagnostics_layout_header);
        viewContent = view.findViewById(R.id.diagnostics_layout_content);
        textHeader = view.findViewById(R.id.diagnostics_textView_header);
        text = view.findViewById(R.id.diagnostics_textView);
        icon = view.findViewById(R.id.diagnostics_imageView);
    }

    public static DiagnosticsItemViewHolder newInstance(View parent)
    {
        return new DiagnosticsItemViewHolder(parent);
    }

    /**
     * Header rows only set the header text and hide the content section, so icon and text left
     * over from a recycled content row stay hidden rather than cleared.
     */
    public void setViewValues(DiagnosticsDisplayItem model, View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener) {
        // Visibility is set on every bind in both branches because holders are reused between
        // header and content rows.
        if(model.ViewType == DiagnosticsDisplayItem.ViewTypeEnum.Header){
            viewHeader.setVisibility(View.VISIBLE);
            viewContent.setVisibility(View.GONE);
            textHeader.setText(model.Text);
        } else{
            viewHeader.setVisibility(View.GONE);
            viewContent.setVisibility(View.VISIBLE);
            text.setText(model.Text);
            if(model.IconState == DiagnosticsDisplayItem.IconStateEnum.Crossed){
                icon.setImageDrawable(icon_crossed);
            } else if(model.IconState == DiagnosticsDisplayItem.IconStateEnum.Ticked){
                icon.setImageDrawable(icon_ticked);
            } else if(model.IconState == DiagnosticsDisplayItem.IconStateEnum.Info){
                icon.setImageDrawable(icon_info);
            } else {
                // Any other IconState, including null, shows the question-mark icon.
                icon.setImageDrawable(icon_question);
            }
        }
    }
}
