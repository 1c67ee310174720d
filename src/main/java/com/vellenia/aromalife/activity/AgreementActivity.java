/*
 * Shows one of two PDF files bundled in the app's assets. The "position" extra picks the file and
 * the title: "1" selects the privacy policy file, and any other value selects the user agreement.
 * Tapping the back text closes the screen. The load-complete and page-error callbacks are
 * registered, but both are empty.
 */
package com.vellenia.aromalife.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.vellenia.aromalife.R;

public class AgreementActivity extends AppCompatActivity implements OnLoadCompleteListener,OnPageErrorListener {

    private PDFView pdfView;
    private TextView backTv,centerTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        pdfView = (PDFView) findViewById(R.id.pdfView);
        backTv=(TextView)findViewById(R.id.backTv);
        centerTv=(TextView)findViewById(R.id.centerTv);

        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        if (getIntent()!=null){
            String pos= getIntent().getStringExtra("position");
            // For example, position "1" loads Aromalife_yinsi.pdf under the title 隐私政策, while "2"
            // falls to the else branch and loads Aromalife_xieyi.pdf.
            if (pos.equals("1")){
                setPdf("Aromalife_yinsi.pdf");
                centerTv.setText("隐私政策");
            }else{
                setPdf("Aromalife_xieyi.pdf");
                centerTv.setText("用户协议");
            }
        }


    }
    /**
     * The view opens on page 0, with 10 dp between pages.
     */
    private void setPdf(String assetName){
        // fromAsset reads the named file from the APK assets folder. The scroll handle adds a
        // draggable page indicator, and both listeners route back to this activity.
        pdfView.fromAsset(assetName)
                .defaultPage(0)
                .onLoad(this)
                .onPageError(this)
                .enableAnnotationRendering(true) //如果文档注释应该被渲染
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .load();


    }

    /**
     * nbPages is the document's page count, but nothing is done with it.
     */
    @Override
    public void loadComplete(int nbPages) {

    }

    /**
     * A page that fails to render is passed here with its exception and is ignored.
     */
    @Override
    public void onPageError(int page, Throwable t) {

    }
}
