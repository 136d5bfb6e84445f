/*
 * Shows a text file read-only: start() passes the path as the "filenamePath" extra, onCreate reads
 * it back, detectEncoding picks a charset name from the file's leading bytes or from Filecharset,
 * and showText decodes the whole file with that charset into the view_contents TextView. The
 * static instance and the text, rotateTextView, rotateContainer and scrollView fields are read by
 * TextLayoutThread in the same package. onPause stops the HomeWatcher created in onCreate.
 */
package com.dortarex.mixin.app.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.view.RotateTextView;
import com.dortarex.mixin.base.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TXTReaderActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Stays empty in this class; TextLayoutThread copies it, plus a newline, into rotateTextView.
     */
    String text = "";

    RotateTextView rotateTextView;

    LinearLayout rotateContainer;

    ScrollView scrollView;

    /**
     * Set to the most recently created reader in onCreate and not cleared by this class.
     */
    public static TXTReaderActivity instance;

    private TextView contentView;
    private String filePath;
    private String fileEncoding;
    private HomeWatcher homeWatcher;

    TextView waterMarkView;

    /**
     * Throws NullPointerException on a null context; the extra key must match the one onCreate
     * reads, or filePath comes back null.
     */
    public static void start(Context context, String filePath) {
        if (context == null) {
            throw new NullPointerException("Can not start activity with null context");
        }
        Intent intent = new Intent(context, TXTReaderActivity.class);
        intent.putExtra("filenamePath", filePath);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_txtreader);
        rotateTextView = (RotateTextView) findViewById(R.id.rotateTextView);
        rotateContainer = (LinearLayout) findViewById(R.id.llrotateTextView);
        scrollView = (ScrollView) findViewById(R.id.sc_text);
        waterMarkView = (TextView) findViewById(R.id.water_mark);
        instance = this;
        findViewById(R.id.back_txt_tv).setOnClickListener(this);
        findViewById(R.id.back_txt_iv).setOnClickListener(this);
        homeWatcher = new HomeWatcher(this);
        // filePath is read before detectEncoding and the encoding before showText, since each step
        // feeds the next.
        filePath = getIntent().getStringExtra("filenamePath");
        fileEncoding = detectEncoding(filePath);
        showText(fileEncoding);
        setTitle("打开文件");
    }

    /**
     * Returns a charset name for the file: a byte order mark decides directly, otherwise
     * Filecharset's guess is narrowed to "utf-8" or "gb2312". Exceptions are printed, and whatever
     * charset was set so far is returned.
     */
    public String detectEncoding(String filePath) {
        File sourceFile = new File(filePath);
        // 默认返回的字符集
        String charset = "";
        FileInputStream fis = null;

        BufferedInputStream bis = null;

        BufferedReader reader = null;
        String line0 = null;
        String str = "";
        try {
            // 先读取前三byte判断头文件是否UTF-8，部分带签名的UTF-8文件头前3个字节为-17, -69, -65
            fis = new FileInputStream(sourceFile);
            bis = new BufferedInputStream(fis);
            // Marking with a limit of 4 before reading 3 bytes lets reset() rewind the buffered
            // stream to the start.
            bis.mark(4);
            byte[] first3bytes = new byte[3];
            bis.read(first3bytes); // 读取前三个byte放入数组
            bis.reset(); // 重置输入流
            // For example, a file beginning EF BB BF yields "utf-8" without consulting
            // Filecharset.
            if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB && first3bytes[2] == (byte) 0xBF) {// utf-8
                charset = "utf-8";
            } else if (first3bytes[0] == (byte) 0xFF && first3bytes[1] == (byte) 0xFE) {
                charset = "unicode";
            } else if (first3bytes[0] == (byte) 0xFE && first3bytes[1] == (byte) 0xFF) {
                charset = "utf-16be";
            } else if (first3bytes[0] == (byte) 0xFF && first3bytes[1] == (byte) 0xFF) {
                charset = "utf-16le";
            } else {
                try {
                    charset = new Filecharset().detectCharset(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any other result falls back to "gb2312", including a failed detection that
                // leaves charset empty. "UTF-8" in any letter case is normalised to lowercase.
                if(charset.equalsIgnoreCase("utf-8")) charset = "utf-8";
                else charset = "gb2312";

            }
            while ((line0 = reader.readLine()) != null) {
                str += line0 + "/n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, so they are released on the exception path too.
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return charset;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        homeWatcher.stopWatching();
        super.onPause();
    }

    /**
     * readTextFile yields null on any failure, and that null is passed to setText as is.
     */
    private void showText(String fileEncoding) {
        contentView = (TextView) findViewById(R.id.view_contents);
        String article = readTextFile(fileEncoding);

        contentView.setText(article);
    }

    /**
     * Reads filePath line by line with aEncoding, appending a newline after each line. An
     * unsupported charset name or an unreadable file ends in the catch and returns null.
     */
    public String readTextFile(String aEncoding) {
        try {
            StringBuffer strSBuff = new StringBuffer();
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader br = new InputStreamReader(fis, aEncoding);
            BufferedReader bufReader = new BufferedReader(br);
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            while (bufReader.ready()) {
                // Process the line
                strSBuff.append(bufReader.readLine() + "\n");
            }
            bufReader.close();
            return strSBuff.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Both the back text and the back icon just close the reader.
        switch (v.getId()) {
            case R.id.back_txt_iv:
                finish();
                break;
            case R.id.back_txt_tv:
                finish();
                break;
        }
    }


}
