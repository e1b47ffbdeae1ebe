/*
 * Shows scanned text passed in the "qrcode_result" extra and lets the user copy it to the
 * clipboard or search for it in BrowserActivity. Both actions use the current text selection when
 * there is one, and the whole text otherwise.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetra.publiccode.util.DensityUtils;

public class ZxingResultActivity extends RootActivity {
   private String resultText;
   private String selectedText;
   private TextView resultView;

   private void initResultView() {
      this.resultView = findViewById(R.id.tvResult);
      this.resultView.setText(this.resultText);
   }

   @Override
   public int getLayoutId() {
      return R.layout.zxing_result;
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.resultText = this.getIntent().getStringExtra("qrcode_result");
      this.initResultView();
      this.initTitleBar();
      this.setTitle(R.string.scan_result_title);
   }

   /**
    * Handles clicks on the copy and search views. For example, a selection dragged from index 5
    * back to 2 acts on characters 2 to 4.
    */
   public void onClick(View view) {
      int selectionStart = this.resultView.getSelectionStart();
      int selectionEnd = this.resultView.getSelectionEnd();
      // the selection may run backwards or be absent (-1)
      int start = Math.min(selectionStart, selectionEnd);
      int end = Math.max(selectionStart, selectionEnd);
      // With no selection, or an empty one, selection is "" and the whole result text is used.
      String selection = start >= 0 ? this.resultText.substring(start, end) : "";
      if ("".equals(selection)) {
         this.selectedText = this.resultText;
      } else {
         this.selectedText = selection;
      }

      switch(view.getId()) {
      case R.id.tvCopy:
         DensityUtils.copyToClipboard(this, this.selectedText);
         Toast.makeText(this, this.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
         break;
      case R.id.tvSearch:
         if (this.selectedText != null && !"".equals(this.selectedText)) {
            Intent intent = new Intent();
            intent.setClass(this, BrowserActivity.class);
            intent.putExtra("zxing_result", this.selectedText);
            // The screen finishes first, so back does not return to it from the browser.
            this.finish();
            this.startActivity(intent);
         }
      }

   }
}
