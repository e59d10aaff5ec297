/*
 * Lets the user type a phone number and shows its location as the text changes. Each change that
 * leaves 3 to 14 characters runs PhoneLocation.lookup and shows the result, or the "no result"
 * string when the result is empty. Any other length clears the result.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.mobclick.android.MobclickAgent;
import com.lorvavik.search.PhoneLocation;

public class QueryLocationActivity extends Activity implements TextWatcher {

    private EditText numberInput;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.querylocation);
        numberInput = (EditText) findViewById(R.id.NumberView);
        resultView = (TextView) findViewById(R.id.IpView);
        // 动态的监听输入框值的变化
        numberInput.addTextChangedListener(this);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both bounds are exclusive: 2 or fewer, or 15 or more, characters skip the lookup, so
        // "010" is looked up and "01" clears the result.
        if (numberInput.length() > 2 && numberInput.length() < 15) {

            // The whole current text is looked up, not just the change passed in s.
            String result = PhoneLocation.lookup(QueryLocationActivity.this,
                    numberInput.getText().toString());
            if (!result.equals("")) {
                resultView.setText(result);
            } else {
                resultView.setText(R.string.title_no_result);
            }
        } else {

            resultView.setText("");
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        MobclickAgent.onPause(this);
    }
}
