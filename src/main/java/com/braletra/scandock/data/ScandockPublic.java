/*
 * Holds app-wide static state (the current display, view flags and storage paths) and builds PDFs
 * and date-grouped listings from saved pages. Each PDF writer first reads one image to size the
 * first page, then opens an iText Document with zero margins and adds each image on a page of that
 * image's size. On failure a writer closes the document through closeAfterFailure and rethrows the
 * error. updateContents loads every group through DBAdapter and files it under Today, Yesterday,
 * Lastweek or a month key, using getKeyGroup and getDateFromString.
 */
package com.braletra.scandock.data;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.Display;

import com.braletra.scandock.database.DBAdapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScandockPublic {

    public static Boolean showInfo = true;

    /**
     * SaveFile.SaveFile reads this for its resize widths. It is null until some caller assigns it.
     */
    public static Display currentDisplay;
    public static Boolean stateViewdoc = false;
    public static Boolean stateUpdateViewdoc = false;

    /**
     * These paths are computed once, when the class loads, from the external storage directory at
     * that moment; sharePath alone is a fixed literal.
     */
    public static String imagePath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image";
    public static String imageOriginalPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image/Original";
    public static String imageProcessPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image/Processed";
    public static String imageThumbnailPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image/Thumbnail";
    public static String imageViewPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image/View";
    public static String pdfPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Scandock/PDF";
    public static String tempPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "android/data/com.braletra.scandock/Image/temp";
    public static String sharePath = "/mnt/sdcard/Scandock";

    public static String homeState = "HOME";

    /**
     * An empty listImage throws IndexOutOfBoundsException at get(0) before the PDF file is
     * created. Each page prefers contentProcessPath and falls back to contentPath when that file
     * is absent, so the first image is loaded twice: once to size the first page and once in the
     * loop. An existing PDF with the same name is overwritten.
     */
    public static void writePDF(List<Content> listImage,String nameGroup) throws DocumentException, IOException {
        Image img = null;
        File prefile = new File(listImage.get(0).contentProcessPath);
        if (prefile.exists()){
            img = Image.getInstance(listImage.get(0).contentProcessPath);
        } else {
            img = Image.getInstance(listImage.get(0).contentPath);
        }

        // setPageSize only affects the next page, so the first page's size has to come from this
        // constructor. A 2480×3508 image, for example, gives a first page of 2480 by 3508.
        Document document = new Document(new Rectangle(img.getWidth(), img.getHeight()));
        document.setMargins(0, 0, 0, 0);
        PdfWriter writerpdf = PdfWriter.getInstance(document, new FileOutputStream(ScandockPublic.pdfPath + "/" + nameGroup + ".pdf"));
        // Strict sequence keeps images in the order they are added, instead of letting iText move
        // one to a later page.
        writerpdf.setStrictImageSequence(true);
        document.open();

        try {
            for (Content content : listImage) {
                File file = new File(content.contentProcessPath);
                if (file.exists()){
                    img = Image.getInstance(content.contentProcessPath);
                } else {
                    img = Image.getInstance(content.contentPath);
                }
                // Each page is sized to its own image, and with zero margins the image fills the
                // page exactly.
                document.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
                document.add(img);
            }
        } catch (DocumentException | IOException e) {
            closeAfterFailure(document);
            throw e;
        }
        document.close();
    }

    /**
     * An empty array throws ArrayIndexOutOfBoundsException at listImage[0] before any file is
     * opened.
     */
    public static void writePDF(File[] listImage, String name) throws DocumentException, IOException {
        Image img = Image.getInstance(listImage[0].getPath());
        Document document = new Document(new Rectangle(img.getWidth(), img.getHeight()));
        document.setMargins(0, 0, 0, 0);
        PdfWriter writerpdf = PdfWriter.getInstance(document, new FileOutputStream(ScandockPublic.pdfPath + "/" + name + ".pdf"));
        writerpdf.setStrictImageSequence(true);
        document.open();

        try {
            for (File file : listImage){
                img = Image.getInstance(file.getPath());
                document.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
                document.add(img);
            }
        } catch (DocumentException | IOException e) {
            closeAfterFailure(document);
            throw e;
        }
        document.close();

    }

    /**
     * Works like the File[] writePDF but always writes to tempPdf.pdf, so each call replaces the
     * previous temporary file.
     */
    public static void writePDF_temp(File[] listImage) throws DocumentException, IOException {
        Image img = Image.getInstance(listImage[0].getPath());
        Document document = new Document(new Rectangle(img.getWidth(), img.getHeight()));
        document.setMargins(0, 0, 0, 0);
        PdfWriter writerpdf = PdfWriter.getInstance(document, new FileOutputStream(ScandockPublic.pdfPath + "/" + "tempPdf" + ".pdf"));
        writerpdf.setStrictImageSequence(true);
        document.open();

        try {
            for (File file : listImage){
                img = Image.getInstance(file.getPath());
                document.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
                document.add(img);
            }
        } catch (DocumentException | IOException e) {
            closeAfterFailure(document);
            throw e;
        }
        document.close();

    }


    /**
     * Flattens every group, in list order, into one file named Library Selected.pdf. The first
     * group must be non-empty for the get(0).get(0) lookup; later empty groups simply add no
     * pages.
     */
    public static void writeLibraryPDF(List<List<Content>> listGroup) throws DocumentException, IOException {
        Image img = null;
        File prefile = new File(listGroup.get(0).get(0).contentProcessPath);
        if (prefile.exists()){
            img = Image.getInstance(listGroup.get(0).get(0).contentProcessPath);
        } else {
            img = Image.getInstance(listGroup.get(0).get(0).contentPath);
        }

        Document document = new Document(new Rectangle(img.getWidth(), img.getHeight()));
        document.setMargins(0, 0, 0, 0);
        PdfWriter writerpdf = PdfWriter.getInstance(document, new FileOutputStream(ScandockPublic.pdfPath + "/" + "Library Selected.pdf"));
        writerpdf.setStrictImageSequence(true);
        document.open();

        try {
            for (List<Content> listImage: listGroup){
                for (Content content : listImage) {
                    File file = new File(content.contentProcessPath);
                    if (file.exists()){
                        img = Image.getInstance(content.contentProcessPath);
                    } else {
                        img = Image.getInstance(content.contentPath);
                    }
                    document.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
                    document.add(img);
                }
            }
        } catch (DocumentException | IOException e) {
            closeAfterFailure(document);
            throw e;
        }

        document.close();
    }

    /**
     * File-array form of the same export, one page per file in array order. It also writes to
     * Library Selected.pdf, so it replaces any earlier library export.
     */
    public static void writeLibraryPDF(File[] listImage) throws DocumentException, IOException {
        Image img = Image.getInstance(listImage[0].getPath());
        Document document = new Document(new Rectangle(img.getWidth(), img.getHeight()));
        document.setMargins(0, 0, 0, 0);
        PdfWriter writerpdf = PdfWriter.getInstance(document, new FileOutputStream(ScandockPublic.pdfPath + "/" + "Library Selected.pdf"));
        writerpdf.setStrictImageSequence(true);
        document.open();

        try {
            for (File file : listImage){
                img = Image.getInstance(file.getPath());
                document.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
                document.add(img);
            }
        } catch (DocumentException | IOException e) {
            closeAfterFailure(document);
            throw e;
        }
        document.close();

    }


    /**
     * Returns a two-element array: index 0 is the List<String> of keys in display order and index
     * 1 is the map from each key to its groups. Today, Yesterday and Lastweek are always present,
     * even when they hold no groups. Each group is filed by its first page's creation date, so an
     * empty group throws at get(0).
     */
    public static Object[] updateContents (Context c){

        List<List<Content>> listGroups = new ArrayList<List<Content>>();
        DBAdapter db = new DBAdapter(c);
        db.open();
        listGroups = db.queryAllGroup();
        db.close();

        Map<String, ArrayList<List<Content>>> dictionary = new LinkedHashMap<String, ArrayList<List<Content>>>();

        dictionary.put("Today", new ArrayList<List<Content>>());
        dictionary.put("Yesterday", new ArrayList<List<Content>>());
        dictionary.put("Lastweek",new ArrayList<List<Content>>());


        String currentDate;
        for (List<Content> listImage: listGroups){

            Date currentD = new Date();
            // A null result, meaning contentCreateDate could not be parsed, makes getKeyGroup
            // throw NullPointerException.
            Date conD = getDateFromString(listImage.get(0).contentCreateDate);

            // getKeyGroup is called up to three times with the same dates. The final else repeats
            // its month formatting, so a group eight or more days old gets the same "MM yyyy" key
            // either way.
            if (getKeyGroup(currentD,conD).contentEquals("Today")){
                dictionary.get("Today").add(listImage);
            } else if (getKeyGroup(currentD,conD).contentEquals("Yesterday")){
                dictionary.get("Yesterday").add(listImage);
            } else if (getKeyGroup(currentD,conD).contentEquals("Lastweek")){
                dictionary.get("Lastweek").add(listImage);
            } else {
                SimpleDateFormat format = new SimpleDateFormat("MM yyyy");
                currentDate = format.format(conD);
                if (!dictionary.keySet().contains(currentDate)){
                    dictionary.put(currentDate, new ArrayList<List<Content>>());
                }
                dictionary.get(currentDate).add(listImage);
            }

        }

        List<String> sortKey = new ArrayList<String>();
        sortKey.add("Today");
        sortKey.add("Yesterday");
        sortKey.add("Lastweek");

        // The map keeps insertion order, so the month keys after the first three follow the
        // groups' order, newest first.
        for (String key : dictionary.keySet()){
            // The != tests compare references. The three fixed keys in the map are these same
            // interned literals, while month keys come from format and are separate objects, so
            // only month keys are added here.
            if (key != "Today" && key != "Yesterday" && key != "Lastweek"){
                sortKey.add(key);
            }
        }
        Object[] objects = {sortKey, dictionary};

        return objects;
    }
    /**
     * Closing releases the PDF file after a failed write. With no page added yet it throws, so the
     * caller's first error is the one passed on.
     */
    private static void closeAfterFailure(Document document) {
        try {
            document.close();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Counts whole calendar days back, across month and year ends. The same day is Today, 1 day
     * back Yesterday and 2 to 7 days back Lastweek; anything else gets a "MM yyyy" key.
     */
    private static String getKeyGroup(Date currentD, Date conD){
        String keyGroup;
        // midnight to midnight; rounding takes up a daylight-saving hour
        long days = Math.round((getDateFromString(new SimpleDateFormat("yyyyMMdd").format(currentD)).getTime() - conD.getTime()) / (double) DateUtils.DAY_IN_MILLIS);
        // At 15:00, a page created two calendar days earlier gives exactly 2 days, which is
        // Lastweek. A creation date after today gives a negative count that no branch matches, so
        // it gets its month key.
        if (days == 0){
            keyGroup = "Today";
        } else if (days == 1){
            keyGroup = "Yesterday";
        }
        else if (days >= 2 && days <= 7){
            keyGroup = "Lastweek";
        }
        else{
            SimpleDateFormat format = new SimpleDateFormat("MM yyyy");
            keyGroup = format.format(conD);
        }

        return keyGroup;
    }

    /**
     * Parses with SimpleDateFormat, which is lenient by default, so an out-of-range day such as 32
     * rolls into the next month instead of failing. Unparseable text prints a stack trace and
     * returns null, and a null string throws NullPointerException.
     */
    private static Date getDateFromString (String strDate)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = null;
        try
        {
            date = format.parse(strDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

}
