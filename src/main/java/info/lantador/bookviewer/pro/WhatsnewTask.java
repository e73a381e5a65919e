/*
 * Fetches a new-arrivals HTML listing with jsoup on a background thread, turns each table row into
 * a field map and stores books that are not yet in the local database through DatabaseHelper. A
 * timestamp file in the app's files directory limits this to one fetch per calendar day:
 * alreadyAcquired reads the file's modification date, and save_timestamp rewrites the file only
 * when at least one row was written. The result string decides which callback runs, under the tag
 * "WhatsnewTask".
 */
package info.lantador.bookviewer.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WhatsnewTask extends AsyncTask<String, Integer, String> {

    /**
     * Group 1 is the person directory and group 2 the card number; an href such as
     * "../cards/000148/card789.html" yields personid "000148" and bookid "000789" after padding to
     * six digits.
     */
    public final static Pattern pat_bookid = Pattern.compile("/cards/(\\d+)/card(\\d+).html");
    public final static Pattern pat_person = Pattern.compile("person(\\d+).html");
    public final static Pattern pat_lastupdate = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d");

    private ProgressDialog mProgressDialog;

    private Context mActivity;
    private AsyncTaskCallback callback;
    String TimeStampPath;

    private String mFilename;
    private String mDirPath;

    public WhatsnewTask(Context activity, AsyncTaskCallback callback) {
        this.mActivity = activity;
        this.callback = callback;
        this.TimeStampPath = this.mActivity.getFilesDir().getAbsolutePath() + "/whatsnew.txt";
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        // doInBackground returns the literal "" only on success, so the same-day "Acquired" result
        // and caught IOException text both take the failure branch.
        if (result != "") {
            callback.onFailedTask("WhatsnewTask");
        } else {
            callback.onSuccessTask("WhatsnewTask");
        }
    }

    @Override
    protected String doInBackground(String... params) {

        mFilename = params[0];
        mDirPath = params[1];

        // This check runs before any network access, so a second run on the same day reports
        // failure without fetching.
        if (alreadyAcquired()) {
            return "Acquired";
        }

        boolean isSave = false;
        DatabaseHelper sqlHelper = BookViewerActivity.getSQLiteOpenHelper();
        Document doc = null;
        try {
            String url = "https://www.aozora.gr.jp/index_pages/whatsnew1.html";
            doc = Jsoup.connect(url).get();

            // jsoup returns matches in document order, so each row element arrives before its own
            // normal cells and links; a new tr is the boundary that flushes the previous row.
            final Elements es = doc.select("tr,td.normal,td.normal>a");
            if (!es.isEmpty()) {
                HashMap<String, String> a_row = new HashMap<String, String>();
                int index = 0;
                for (Element e : es) {
                    if (e.tagName().equals("tr")) {
                        // <tr>なら１行取り出し
                        if (a_row.size() > 0) {
                            if (insertRow(sqlHelper, a_row))
                                isSave = true;
                        }
                        a_row = new HashMap<String, String>();
                        index = 0;
                        continue;
                    } else if (e.tagName().equals("td")) {
                        // td.normalならデータを取り出す
                        String data = e.text();
                        // index counts the normal cells in the current row: 0 is the publish date,
                        // 1 the title and 2 the author, and later cells are counted but ignored.
                        switch (index) {
                            case 0:
                                a_row.put("publish_date", data);
                                break;
                            case 1:
                                a_row.put("title", data);
                                break;
                            case 2:
                                // Splits on a single space, so "Natsume Soseki" gives lastname
                                // "Natsume" and firstname "Soseki"; a name with no space or with
                                // more than one space goes whole into lastname with an empty
                                // firstname.
                                String[] fullname = data.split(" ");
                                if (fullname.length == 2) {
                                    a_row.put("lastname", fullname[0]);
                                    a_row.put("firstname", fullname[1]);
                                } else {
                                    a_row.put("lastname", data);
                                    a_row.put("firstname", "");
                                }
                        }
                        index++;
                        continue;
                    } else if (e.tagName().equals("a")) {
                        // 小説カードへのリンクを取り出す
                        String data = e.attr("href");
                        // Every "../" is removed and the rest is appended to the site root, which
                        // turns a relative link into the absolute card URL that insertRow passes
                        // to CardHelper.
                        a_row.put("card_url", "https://www.aozora.gr.jp/" + data.replace("../", ""));
                        final Matcher t = pat_bookid.matcher(data);
                        if (t.find()) {
                            a_row.put("personid", t.group(1));
                            a_row.put("bookid", String.format("%06d", Integer.valueOf(t.group(2))));
                        }
                    }
                }
                // The last row has no following tr to trigger its flush, so it is inserted here.
                if (a_row.size() > 0) {
                    if (insertRow(sqlHelper, a_row))
                        isSave = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rows inserted before the failure stay in the database, but the timestamp is not
            // written, so the next run fetches again.
            return e.toString();
        }
        // If nothing new was stored, the timestamp keeps its old date and the page is fetched
        // again on the next run that day.
        if (isSave)
            save_timestamp();
        return "";
    }

    private boolean alreadyAcquired() {
        File f = new File(TimeStampPath);
        if (f.exists()) {
            // Both dates are formatted as yyyy-MM-dd in the default time zone, so the check is by
            // calendar day, not by a 24-hour window: a file touched at 23:50 no longer matches at
            // 00:10.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String fileDateStr = sdf.format(new Date(f.lastModified()));// ファイル更新日時の文字列
            Date date = new Date();// 現在の日時
            String nowDateStr = sdf.format(date);// 現在日時の文字列
            if (nowDateStr.equals(fileDateStr))
                return true;
        }
        return false;
    }

    private void save_timestamp() {
        try {
            // The written text is only a marker; rewriting the file refreshes the modification
            // time that alreadyAcquired compares. Errors are logged and otherwise ignored.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(TimeStampPath))));
            bw.write("whatsnew");
            bw.close();
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * Returns true when it writes a book record, a description or both. Returns false when both
     * already exist or the card data has no url_text, and the database is opened only after those
     * checks pass.
     */
    private boolean insertRow(DatabaseHelper sqlHelper, HashMap<String, String> a_row) {
        String bookid = a_row.get("bookid");
        String url = a_row.get("card_url");
        boolean bookExists = sqlHelper.isexists(bookid);
        boolean descriptionExists = sqlHelper.isexistsDescription(bookid);
        if (bookExists && descriptionExists) {
            // 本もそのあらすじも登録済みではスキップ
            return false;
        }
        // Supplies the reading forms, publisher fields, sizes and description that the listing row
        // lacks; any key the map does not hold comes back as null.
        HashMap<String, String> bookInfoHash = CardHelper.readCardInfo(url);
        String person_id = a_row.get("personid");
        String title = a_row.get("title");
        String publish_date = a_row.get("publish_date");
        String lastname = a_row.get("lastname");
        String firstname = a_row.get("firstname");

        String url_text = bookInfoHash.get("url_text");
        String title_yomi = bookInfoHash.get("title_yomi");
        String mojitype = bookInfoHash.get("mojitype");
        String copytext = bookInfoHash.get("copytext1");
        String pubname = bookInfoHash.get("publisher1");
        String first_edition_date = bookInfoHash.get("first_edition_date1");
        String ndc = bookInfoHash.get("ndc");
        String description = bookInfoHash.get("description");
        String lastname_yomi = bookInfoHash.get("lastname_yomi");
        String firstname_yomi = bookInfoHash.get("firstname_yomi");
        String text_size = bookInfoHash.get("text_size");
        String xhtml_size = bookInfoHash.get("xhtml_size");

        if (url_text == null)
            return false;

        SQLiteDatabase db;
        db = sqlHelper.openDatabase();
        // Missing optional strings become "" and missing sizes become 0 before the insert. The
        // author names come from the listing row, while their reading forms come from the card.
        if (!bookExists) {
            if (ndc == null) {
                ndc = "";
            }
            if (lastname == null) {
                lastname = "";
            }
            if (firstname == null) {
                firstname = "";
            }
            if (copytext == null) {
                copytext = "";
            }
            if (pubname == null) {
                pubname = "";
            }
            if (first_edition_date == null) {
                first_edition_date = "";
            }
            if (lastname_yomi == null) {
                lastname_yomi = "";
            }
            if (firstname_yomi == null) {
                firstname_yomi = "";
            }
            if (title_yomi == null) {
                title_yomi = "";
            }
            if (mojitype == null) {
                mojitype = "";
            }
            if (publish_date == null) {
                publish_date = "";
            }
            sqlHelper.putWhatsNew(db, person_id, bookid, title,
                    title_yomi, mojitype, publish_date, ndc,
                    lastname, firstname, "著者", url_text,
                    url, copytext, pubname, first_edition_date,
                    lastname_yomi, firstname_yomi,
                    text_size == null ? 0 : Integer.valueOf(text_size),
                    xhtml_size == null ? 0 : Integer.valueOf(xhtml_size));
        }
        // Runs independently of the book insert, so a book stored earlier without a description
        // gets one now, stored as "" when the card has none.
        if (!descriptionExists) {
            if (description == null) {
                description = "";
            }
            sqlHelper.putDescription(db, bookid, description);
        }
        db.close();
        return true;
    }

}
