/*
 * Fills two inputs from the saved city, then on confirm validates, saves and returns the choice.
 * onCreate splits a saved "district,city" value at the comma, and onClick joins the fields back
 * the same way, so the stored form round-trips between visits.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tormetra.ebrowser.utils.ConfigPrefs;

/**
 * Picks the city of the home-page weather. Returns RESULT_OK with extras "city" and "district"
 * ("" when none), and keeps the choice as the current city ("district,city" or "city", the form
 * the weather refresh reads).
 */
public class ChoiceCityActivity extends RootActivity implements View.OnClickListener {
    private EditText cityInput;
    private EditText districtInput;

    @Override
    public int getLayoutId() {
        return R.layout.activity_choice_city;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("选择城市");
        cityInput = findViewById(R.id.city_input);
        districtInput = findViewById(R.id.district_input);
        String current = ConfigPrefs.getCurrentCity(this);
        // A saved value without a comma is a city alone; "D,C" puts D in the district field and C
        // in the city field.
        if (current.contains(",")) {
            String[] parts = current.split(",");
            districtInput.setText(parts[0]);
            cityInput.setText(parts[1]);
        } else {
            cityInput.setText(current);
        }
        findViewById(R.id.city_sure).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.city_sure) {
            return;
        }
        String city = cityInput.getText().toString().trim();
        String district = districtInput.getText().toString().trim();
        // Only the city is required; an empty district is allowed.
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(this, "请输入城市", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty district saves "C", otherwise "D,C", the same form onCreate splits again.
        ConfigPrefs.setCurrentCity(this, district.isEmpty() ? city : district + "," + city);
        Intent data = new Intent();
        data.putExtra("city", city);
        data.putExtra("district", district);
        // The result carries the trimmed inputs, with district as "" when it was left blank.
        setResult(RESULT_OK, data);
        finish();
    }
}
