package com.lorvavik.ibohao;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.bohao.zhineng.R;

/**
 *  联系人列表项，包含一个显示头像的 QuickContactBadge、联系人名字、号码、提示文本以及电话呼出图标
 */
public class ContactListItemView extends LinearLayout{

    /**
     * 显示联系人的头像
     */
    private QuickContactBadge photoBadge;

    /**
     * 显示联系人的名字
     */
    private TextView nameText;

    /**
     * 显示联系人的号码
     */
    private TextView numberText;

    /**
     * 电话呼出图标
     */
    private ImageView callButton;

    /**
     * 提示文本
     */
    private TextView headerText;

    /**
     * 使用这个方法来创建自定义的 ContactListItemView，
     * 而 attrs 中包含的就是设定在 XML 布局文件中的属性。
     * 重载 2 个参数的构造函数，因为当 inflate 来自 XML 布局文件中的 View 就会调用这个方法
     * @param context 上下文
     * @param attrs 来自于 XML 布局文件的属性
     */
    public ContactListItemView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * 重载 1 个参数的构造函数，在代码中直接创建通常调用这个方法。
     * @param context 上下文
     */
    public ContactListItemView(Context context){
        super(context);
    }

    @Override
    protected void onFinishInflate(){
        // Until this runs every child view field is null; an item created in code without
        // inflating this layout keeps them null.
        super.onFinishInflate();
        /*
         * 在 Widget 的 Class 中声明了引用之后，在构造方法中获取该 View 的引用。
         * 但是构造方法执行时，这些 View 还没有准备好，直接调用 findViewById() 方法会返回 null。 
         * 所以 inflate 完成之后就要去获取所依赖的 View 的引用。
         */
        photoBadge = (QuickContactBadge)findViewById(R.id.photo);
        callButton = (ImageView)findViewById(R.id.call_button);
        nameText = (TextView)findViewById(R.id.line1);
        numberText = (TextView)findViewById(R.id.number);
        headerText = (TextView)findViewById(R.id.header_text);
    }

    /**
     * 设置提示文本
     * @param str 提示文本
     */
    public final void setHeaderText(String str){
        // Non-empty text needs header_text in the layout, while empty text tolerates its absence.
        if(!TextUtils.isEmpty(str)){
            headerText.setText(str);
            headerText.setVisibility(View.VISIBLE);
        }else{
            if(headerText != null){
                headerText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取联系人头像视图
     * @return QuickContactBadge 联系人头像视图
     */
    public final QuickContactBadge getPhotoBadge(){
        return photoBadge;
    }

    /**
     * 获取联系人名字视图
     * @return TextView 联系人名字视图
     */
    public final TextView getNameText(){
        return nameText;
    }

    /**
     * 获取联系人号码视图
     * @return TextView 联系人号码视图
     */
    public final TextView getNumberText(){
        return numberText;
    }

    /**
     * 显示电话呼出图标
     * @param position 位置索引
     */
    public final void showCallButton(int position){
        // The position is boxed as an Integer; the activity's onClick casts the tag back to
        // Integer to pick the cursor row.
        callButton.setTag(position);
        callButton.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏电话呼出图标
     */
    public final void hideCallButton(){
        // Unlike showCallButton, hiding tolerates a layout without call_button.
        if(callButton != null){
            callButton.setVisibility(View.GONE);
        }
    }
}
