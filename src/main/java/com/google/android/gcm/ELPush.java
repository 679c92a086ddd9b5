/*
 * Sends app-start and push-lookup requests to a server API as form-encoded HTTP POSTs and reads
 * fields from the XML reply with a pull parser. The constructor URL-encodes three identifiers
 * once, and getByteArrayFromURL sends them as headers on every request. getBaseUrl picks the
 * endpoint from a system property or the environment field on each call, so setEnvironment affects
 * later requests. getPushEx also saves each new push whose Code is "1" into the local tbl_push
 * table, and getPushHistory reads that table back as PushHistory objects. Network and parse errors
 * are rethrown as RuntimeException, while database errors are only printed.
 */
package com.google.android.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ELPush 
{
    // URL定義
    private static final String PROD_BASE_URL = "http://203.0.113.10/api/";
    /**
     * Selected for both the "development" and the "test" environment.
     */
    private static final String TEST_BASE_URL = "http://203.0.113.10/api/";
    private static final String DEV_BASE_URL = "http://203.0.113.10/api/";

    /**
     * Only "development" and "test" change the endpoint; the default and any other value select
     * the production URL.
     */
    private String environment ="production";

    private String sAppId;
    private String sDeviceId;
    private String sAppCd;

    /**
     * コンストラクタ
     */
	public ELPush(String pAppId, String pDeviceId, String pAppCd) {
        // URLEncoder.encode throws on a null argument; the exception is printed, and that field
        // and every field after it stay null.
        try {
            sAppId = URLEncoder.encode(pAppId, "UTF-8");
            sDeviceId = URLEncoder.encode(pDeviceId, "UTF-8");
            sAppCd = URLEncoder.encode(pAppCd, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * 環境変数設定
     *
     * @param environment 環境名(test or development or production(初期値))
     *
     */
	public void setEnvironment(String environment) {
        // Not validated here; getBaseUrl reads it at request time, so it must not be null.
        this.environment = environment;
	}

    /**
     * baseUrl取得
     *
     * @return BaseURL
     */
    private String getBaseUrl() {
        // システムプロパティ elpush.url があればその接続先を使う
        String sUrl = System.getProperty("elpush.url");
        // The property overrides the environment completely and is used as a prefix, so it needs a
        // trailing slash before "start.php" or "response.php" is appended.
        if (sUrl != null) {
            return sUrl;
        }
        if (environment.equals("development") || environment.equals("test")) {
            return TEST_BASE_URL;
        } else {
            return PROD_BASE_URL;
        }
    }

    /**
     * URL接続
     *
     * @param strUrl 接続先URL
     * @param strParam POSTパラメータ
     * @return バイト配列
     */
    private byte[] getByteArrayFromURL(String strUrl, String strParam) {
        // Posts strParam as the request body, sends the three encoded identifiers as headers, and
        // returns the whole response body as bytes.
        HttpURLConnection con = null;
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        byte[] data = new byte[1024];
        int size;

        try {
            URL url = new URL(strUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("AppliId", sAppId);
            con.setRequestProperty("DeviceId", sDeviceId);
            con.setRequestProperty("AppliCode", sAppCd);
            con.setRequestMethod("POST");
            // Output must be enabled before connecting, or the request body cannot be written.
            con.setDoOutput(true);
            con.connect();
            // The writer uses the platform charset, but callers pass only URL-encoded ASCII, so
            // the bytes sent do not depend on it.
            OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
            os.write(strParam);
            // Flushing sends the buffered body before getInputStream waits for the reply.
            os.flush();
            in = con.getInputStream();
            buffer = new ByteArrayOutputStream();

            // Copies the reply in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while ((size = in.read(data)) != -1) {
                buffer.write(data, 0, size);
            }

            byte[] result = buffer.toByteArray();
            os.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping keeps the method free of checked exceptions, so callers see any network
            // failure as unchecked.
            throw new RuntimeException(e);
        } finally {
            try {
                if (con != null) con.disconnect();
                if (in != null) in.close();
                if (buffer != null) buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

	/**
     * アプリ起動処理<br>
     * 概要：アプリの起動を通知し、レスポンスのCodeを返します<br>
     * @param pAppVer アプリ起動時に取得したバージョン名を渡してください。
     * @param pDlFlg 1を渡すとdl=1を送信します。
     * @return 処理結果を返します。
     */
	public String startApp(String pAppVer, int pDlFlg) {
        XmlPullParser parser;
        String sUrlParam;
        String sRet = "";

        try {
            // A null or empty version returns "2010" at once, and no request is sent.
            if (pAppVer == null || pAppVer.equals("")) {
                return "2010";
            }

            sUrlParam = "";
            // Spaces become hyphens and dots become underscores before encoding, e.g. model "AB
            // 1.2" is sent as agent=AB-1_2 and release "4.4" as osv=Android-4_4.
            sUrlParam += "agent=" + URLEncoder.encode(Build.MODEL.replace(" ", "-").replace(".", "_"), "UTF-8");
            sUrlParam += "&osv=" + URLEncoder.encode("Android" + "-" + Build.VERSION.RELEASE.replace(".", "_"), "UTF-8");
            sUrlParam += "&appv=" + URLEncoder.encode(pAppVer, "UTF-8");

            // Only the value 1 adds the dl field; any other value leaves it out.
            if (pDlFlg == 1) {
                sUrlParam += "&dl=" + pDlFlg;
            }

            parser = Xml.newPullParser();
            byte[] data = getByteArrayFromURL(getBaseUrl() + "start.php", sUrlParam);
            // The reply is always decoded as UTF-8.
            parser.setInput(new StringReader(new String(data, "UTF-8")));

            int eventType = parser.getEventType();
            // The result is the text of the last Code element read before the first closing Status
            // tag or the end of the document, or "" if no Code appears.
            boolean isRead = false;

            // 要素終了までループ
            while (eventType != XmlPullParser.END_DOCUMENT && !isRead) {
                //eventType
                switch(eventType){
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase("Code")) {
                        // nextText leaves the parser on Code's end tag, so the following next()
                        // continues after the element.
                        sRet = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("Status")) {
                        isRead = true;
                    }
                    break;
                }
                //parserの次の要素に進める
                eventType = parser.next();
            }
		} catch(Exception e) {
		    e.printStackTrace();
            throw new RuntimeException(e);
		}

		return sRet;
	}

    /**
     * push配信IDレスポンス処理<br>
     * 概要：push配信IDを渡すとレスポンスのCodeを返します<br>
     * @param pPushId push配信ID
     * @return 処理結果を返します。
     */
	public String getPush(String pPushId) {
        XmlPullParser parser;
        String sUrlParam;
        String sRet = "";

        try {
            // Same early "2010" return as startApp when the id is null or empty.
            if (pPushId == null || pPushId.equals("")) {
                return "2010";
            }

            // APIコール
            sUrlParam = "id=" + URLEncoder.encode(pPushId, "UTF-8");

            parser = Xml.newPullParser();
            byte[] data = getByteArrayFromURL(getBaseUrl() + "response.php", sUrlParam);
            parser.setInput(new StringReader(new String(data, "UTF-8")));

            // Parsed the same way as in startApp: the Code text before Status closes, or "".
            int eventType = parser.getEventType();
            boolean isRead = false;

            // 要素終了までループ
            while (eventType != XmlPullParser.END_DOCUMENT && !isRead) {
                //eventType
                switch(eventType){
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase("Code")) {
                        sRet = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("Status")) {
                        isRead = true;
                    }
                    break;
                }
                //parserの次の要素に進める
                eventType = parser.next();
            }
		} catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
		}

		return sRet;
	}
	/**
     * push配信ID詳細レスポンス処理<br>
     * 概要：push配信IDを渡すとレスポンスの内容を返し、
     * 未受信の配信IDでCodeが1であればtbl_pushテーブルに保存します。<br>
     * @param pPushId push配信ID
     * @param context Context
     * @return {Code, Title, Message, LinkURL, LandingPageURL}
     */
    public String[] getPushEx(String pPushId, Context context) {
        XmlPullParser parser;
        String sUrlParam;
        // Slots are Code, Title, Message, LinkURL and LandingPageURL in that order, and each stays
        // "" unless its tag is found.
        String sRet[] = {"", "", "", "", ""};

        try {
            // 配信IDの空白チェック
            if (pPushId == null || pPushId.equals("")) {
                // Only the Code slot is set for an empty id; no request or database access
                // happens.
                sRet[0] = "2010";
                return sRet;
            }

            // APIコール
            sUrlParam = "id=" + URLEncoder.encode(pPushId, "UTF-8");

            parser = Xml.newPullParser();
            byte[] data = getByteArrayFromURL(getBaseUrl() + "response.php", sUrlParam);
            parser.setInput(new StringReader(new String(data, "UTF-8")));

            int eventType = parser.getEventType();
            boolean isRead = false;

            // Reading stops at the closing push_asp tag instead of Status; if a tag repeats, the
            // later value overwrites the earlier one.
            while (eventType != XmlPullParser.END_DOCUMENT && !isRead){
                String name;
                //開始タグと終了タグを取得して代入
                switch (eventType) {
                    case XmlPullParser.START_TAG: //開始タグ
                        name = parser.getName();
                        if (name.equalsIgnoreCase("Code")) {
                            sRet[0] = parser.nextText();
                        } else if (name.equalsIgnoreCase("Title")) {
                            sRet[1] = parser.nextText();
                        } else if (name.equalsIgnoreCase("Message")) {
                            sRet[2] = parser.nextText();
                        } else if (name.equalsIgnoreCase("LinkURL")) {
                            sRet[3] = parser.nextText();
                        } else if (name.equalsIgnoreCase("LandingPageURL")) {
                            sRet[4] = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG: //終了タグ
                        name = parser.getName();
                        //タグが push_asp であれば処理を終了
                        if (name.equalsIgnoreCase("push_asp")) {
                            isRead = true;
                        }
                        break;
                }
                //parserの次の要素に進める
                eventType = parser.next();
            }

            // Becomes true when tbl_push already holds a row with this push id.
            Boolean isDup = false;
            final StringBuilder sSQL = new StringBuilder();
            //同一のpush_idで受信していないか確認
            sSQL.append(" select *");
            sSQL.append(" from");
            sSQL.append(" tbl_push");
            sSQL.append(" where");
            sSQL.append(" pushid = ?");

            // The first getWritableDatabase call on a device creates the table through
            // ELSQLiteOpenHelper.onCreate.
            ELSQLiteOpenHelper hlpr = new ELSQLiteOpenHelper(context);
            SQLiteDatabase db = hlpr.getWritableDatabase();
            try {
                // The push id is bound as a query parameter, not concatenated into the SQL.
                Cursor cursor = db.rawQuery(sSQL.toString(), new String[] { pPushId });
                if (cursor.getCount() > 0) {
                    isDup = true;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }

            // Saves only when Code is exactly "1" and the id is new; e.g. a second call with the
            // same id finds one row, skips the insert, and still returns the parsed fields.
            if (!isDup && sRet[0].equals("1")) {
                // Timestamp in the default locale, e.g. "2014/01/01 00:00:00", stored as the
                // received time.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                final Date date = new Date();
                final String sdfDate = sdf.format(date);

                //メッセージ履歴のインサート処理
                hlpr = new ELSQLiteOpenHelper(context);
                db = hlpr.getWritableDatabase();
                ContentValues values = new ContentValues();
                // SQLite column names are case-insensitive, so the key "getdt" fills the getDt
                // column.
                values.put("getdt" , sdfDate);
                values.put("pushid" , pPushId);
                values.put("title" , sRet[1]);
                values.put("msg" , sRet[2]);
                values.put("link_url" , sRet[3]);
                values.put("lndng_url" , sRet[4]);
                try {
                    db.insert("tbl_push", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Network and parse failures reach the caller unchecked, while database errors above
            // do not.
            throw new RuntimeException(e);
		}

		return sRet;
	}

    /**
     * メッセージ履歴取得
     *
     * @param context Context
     * @param dateSort ソート(1:昇順 それ以外:降順）
     * @return
     * PushHistory[] [ フィールドの説明 ]
     * [ フィールド名 ]　[ 例 ] : [ 説明 ]
     * date : 2014/01/01 00:00:00 : DBに登録した時間
     * pushId : 1940 : 配信ID
     * title : テスト配信 : プッシュ通知に表示するタイトル
     * message : テスト配信です。おまちください。 : プッシュ通知に表示するメッセージ
     * linkUrl : http://www.sample.example : リンクURL。空白可
     * landingUrl : http://www.sample.example : ランディングページURL。空白可
     * 履歴がない場合、またはエラー時はnull
     */
    public PushHistory[] getPushHistory(final Context context, final int dateSort) {

        // Stays null when the table is empty or on any error, so callers never get an empty array.
        PushHistory[] historys = null;

        try {
            // 内部DBから取得
            String sSort="";
            // 1 means ascending by _id (oldest first); any other value means newest first.
            if (dateSort == 1) {
                sSort = "asc";
            } else {
                sSort = "desc";
            }
            final StringBuilder sSQL = new StringBuilder();
            sSQL.append(" select *");
            sSQL.append(" from");
            sSQL.append(" tbl_push");
            sSQL.append(" order by");
            // sSort can only be "asc" or "desc", so this concatenation adds just one of those two
            // words to the SQL.
            sSQL.append(" _id " + sSort);

            ELSQLiteOpenHelper hlpr = new ELSQLiteOpenHelper(context);
            SQLiteDatabase db = hlpr.getWritableDatabase();
            try {
                Cursor cursor = db.rawQuery(sSQL.toString(), null);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    // Returning here still runs the finally block below, which closes the
                    // database.
                    return historys;
                }

                // The array is sized from the row count, and i fills it in cursor order.
                historys = new PushHistory[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    // Indexes 1 to 6 follow the create-table column order (getDt, pushid, title,
                    // msg, link_url, lndng_url) and skip _id at 0, so reordering the columns would
                    // shift these fields.
                    historys[i] = new PushHistory(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    i++;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                historys = null;
            } finally {
                /* データベースclose */
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            historys = null;
        }
        return historys;
    }
}
