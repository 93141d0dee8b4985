package com.Renrivo.android.slitte.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.Renrivo.android.helpers.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 *  Helferklasse fuer Dateizugriffe/-operationen.
 */
public class FileManager {
    /**
     * Sub-paths start with "/" because getImagePath appends them directly to the absolute app
     * path, which has no trailing separator.
     */
    public static final String ARTICLEIMAGE_PATH                 = "/images/articleimages";
    public static final String ARTICLEIMAGE_WITHOUT_IMAGEID_PATH = ARTICLEIMAGE_PATH+"/images_without_imageid";
    public static final String NEWSIMAGE_PATH                    = "/images/newsimages";
    public static final String ALBUMIMAGE_PATH                   = "/images/albumimages";
    public static final String EVENTIMAGE_PATH                   = "/images/eventimages";
    public static final String BACKGROUNDIMAGE_PATH              = "/images/backgroundimages";
    public static final String SPLASHSCREENIMAGE_PATH            = "/images/splashscreenimages";
    public static final String FACEBOOK_USER_PATH                = "/images/facebook_images";
    public static final String CAMERAPICTURE_PATH                = "/images/cameratemp";
    public static final String TICKER_BACKGROUND_IMAGE_NAME      = "ticker_background_image";
    public static final String BACKGROUNDIMAGE_NAME              = "background_image.png";
    public static final String CUT_BACKGROUNDIMAGE_NAME          = "cut_background_image.png";
    public static final String SPLASHSCREENIMAGE_NAME            = "splashscreen_image.png";
    public static final String BACKGROUND_IMAGE_BRANDING_NAME    = "background_branding_image";
    public static final String CUT_BACKGROUND_IMAGE_BRANDING_NAME= "cut_background_branding_image.png";
    public static final String SPLASHSCREENIMAGE_BRANDING_NAME   = "splashscreen_branding_image.png";
    public static final String INFO_WEBFILE_NAME_OLD             = "webfile.html";
    public static final String INFO_WEBFILE_NAME_NEW             = "webfile_new.html";

    //---------------------------------------------------------------------
    // public methods
    //---------------------------------------------------------------------

    /**
     * Ermittelt, ob eine SD-Karte eingelegt ist.
     *
     * @param _context Kontext
     * @return true, wenn eine SD-Karte eingelegt ist, sonst false
     */
    public static boolean hasSDCard(Context _context) {
        Logger.enter();

        // Both checks are required: storage can report mounted while getExternalFilesDir still
        // returns null.
        return  (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                 _context.getExternalFilesDir(null) != null);

    }

    /**
     * Ermittelt File-Objekt der Webdatei.
     *
     * @param _context Kontext
     * @return File-Objekt, wenn vorhanden, sonst null
     */
    public static File getWebFile(Context _context, String _strFileName) {
        Logger.enter();

        // A missing file yields null rather than a File object, so callers must check for null.
        File filReturn = new File(_context.getFilesDir()+"/"+_strFileName);
        if (!filReturn.exists()) {
            filReturn = null;
        }
        return filReturn;
    }

    /**
     * Erstellt die "webfile_new.html" im internen Dateiverzeichnis der App
     *
     * @param _context Kontext
     * @return true, wenn erfolgreich
     */
    public static boolean saveWebFile(Context _context, byte[] _baData) {
        Logger.enter();

        return saveFile(_context, INFO_WEBFILE_NAME_NEW, _baData);
    }

    /**
     * Erstellt eine Datei im internen Dateiverzeichnis der App
     *
     * @param _context Kontext
     * @param _strName Dateiname
     * @param _baData Byte-Array (Daten der Datei)
     * @return true, wenn erfolgreich
     */
    public static boolean saveFile(Context _context, String _strName, byte[] _baData) {
        Logger.enter();

        boolean bReturn = false;

        try {
            // MODE_PRIVATE replaces any existing content. The name must be a plain file name
            // without path separators.
            FileOutputStream fos = _context.openFileOutput(_strName, Context.MODE_PRIVATE);
            try {
                fos.write(_baData);
                fos.close();
                bReturn = true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bReturn;
    }

    /**
     *  Vergleicht den Inhalt zweier File-Objekte auf Gleichheit.
     *
     * @param f1  File-Objekt 1
     * @param f2  File-Objekt 2
     * @return true, wenn beide File-Objekte identischen Inhalt haben, sonst false
     */
    public static boolean contentEquals(File f1, File f2) {
        Logger.enter();

        boolean bReturn = false;

        if (f1 != null && f2 != null) {
            BufferedReader reader1 = null;
            BufferedReader reader2 = null;
            // The files are compared in chunks of 1024 characters.
            char[] char1 = new char[1024];
            char[] char2 = new char[1024];

            try {
                reader1 = new BufferedReader(new FileReader(f1));
                reader2 = new BufferedReader(new FileReader(f2));

                int len1, len2;

                // Short-circuit order keeps both readers in step: reader2 is read only when
                // reader1 returned data. When reader1 ends first, reader2 is checked after the
                // loop.
                while ((len1 = reader1.read(char1)) != -1 &&
                       (len2 = reader2.read(char2)) != -1) {
                    if (len1 != len2 ||
                        !Arrays.equals(char1, char2)) {
                        reader2.close();
                        break;
                    }
                }

                // Equal only when reader1 is exhausted and reader2 has nothing left. A break on
                // mismatch leaves len1 other than -1, so the result stays false.
                if (len1 == -1 && reader2.read(char2) == -1) {
                    bReturn = true;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader1 != null) {
                        reader1.close();
                    }
                    if (reader2 != null) {
                        reader2.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bReturn;
    }

    /**
     * Ermittelt den absoluten Dateipfad eines Bildes, indem die Bildart {@link eImageTypes Bildarten} und der Dateiname uebergeben werden.
     *
     * @param _context Kontext
     * @param _strImageName Dateiname des Bildes
     * @param _imageType Bildart - siehe {@link eImageTypes Bildarten}
     * @return Absoluter Dateipfad mit Dateiname, falls nicht vorhanden wird das Verzeichnis angelegt
     */
    public static String getImagePath(Context _context, eImageTypes _imageType, String _strImageName) {
        String strPath = getAppPath(_context);

        // Album and AlbumImage share one folder. Types with no branch here (eTickets,
        // BackgroundBranding, SplashscreenBranding) resolve to the app path itself.
        if (_imageType == eImageTypes.ArticleImage) {
            strPath += ARTICLEIMAGE_PATH;
        } else if (_imageType == eImageTypes.ArticleImageWithoutImageId) {
            strPath += ARTICLEIMAGE_WITHOUT_IMAGEID_PATH;
        } else if (_imageType == eImageTypes.NewsImage) {
            strPath += NEWSIMAGE_PATH;
        } else if (_imageType == eImageTypes.AlbumImage ||
                   _imageType == eImageTypes.Album) {
            strPath += ALBUMIMAGE_PATH;
        } else if (_imageType == eImageTypes.EventImage) {
            strPath += EVENTIMAGE_PATH;
        } else if (_imageType == eImageTypes.BackgroundImage) {
            strPath += BACKGROUNDIMAGE_PATH;
        } else if (_imageType == eImageTypes.SplashscreenImage) {
            strPath += SPLASHSCREENIMAGE_PATH;
        } else if (_imageType == eImageTypes.FacebookImage) {
            strPath += FACEBOOK_USER_PATH;
        } else if (_imageType == eImageTypes.CameraPicture) {
            strPath += CAMERAPICTURE_PATH;
        }

        // The directory is created as a side effect of building the path, and the mkdirs result is
        // ignored. With an empty app path the result starts at the bare sub-path, e.g.
        // "/images/newsimages/x.png".
        File f = new File(strPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        return strPath + "/" + _strImageName;
    }

    /**
     * Prueft, ob sich die angegebene Anzahl an MegaByte auf dem Speicher befinden.
     *
     * @param _context Kontext
     * @param _iMB     MegaByte, die zur Verfuegung stehen muessen
     * @return true, wenn die Anzahl an MegaBytes frei ist, sonst false
     */
    public static boolean checkFreeSpace(Context _context, int _iMB){
        Logger.enter();

        File path = _context.getExternalFilesDir(null);
        if (path == null) {
            return false;
        }
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Both factors are cast to long before multiplying. For example, 1,000,000 blocks of 4096
        // bytes is 4,096,000,000 bytes, which exceeds the int range; divided by 1048576 and
        // truncated, that gives 3906 MB.
        long lFreeMBs = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize() / 1048576;
        Logger.i("Freier Speicher: " + lFreeMBs + " MB");

        // The comparison is strict: exactly _iMB free megabytes returns false.
        return lFreeMBs > _iMB;
    }

    /**
     * Kopiert eine Datei
     *
     * @param src Quelldatei
     * @param dst Zieldatei
     * @return true, wenn die Datei erfolgreich kopiert wurde, sonst false
     */
    public static boolean copyFile(File src, File dst){
        Logger.enter();

        FileChannel inChannel  = null;
        FileChannel outChannel = null;
        boolean     bSucc      = false;

        try{
            inChannel  = new FileInputStream(src).getChannel();
            // FileOutputStream truncates an existing destination before the copy.
            outChannel = new FileOutputStream(dst).getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
            bSucc=true;
        } catch(IOException e){
            Logger.e("Fehler beim Kopieren der Datei!");
            e.printStackTrace();
        } finally{
            try{
                if(inChannel != null){
                    inChannel.close();
                }
                if(outChannel != null){
                    outChannel.close();
                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }

        return bSucc;
    }

    /**
     * Loescht Datei mit dem Verzeichnis, in dem die Datei liegt
     */
    public static boolean deleteFile(String _pfad){
        File f = new File(_pfad);
        // File.delete never removes a non-empty directory. If other entries remain in the parent,
        // the file is gone but the result is false.
        if(f.delete()){
            return f.getParentFile().delete();
        }else{
            return false;
        }
    }

    /**
     * Enum fuer die verschiedenen Bildarten, die gespeichert werden.
     */
    public enum eImageTypes {
        ArticleImage,
        ArticleImageWithoutImageId,
        NewsImage,
        Album,
        AlbumImage,
        EventImage,
        BackgroundImage,
        SplashscreenImage,
        FacebookImage,
        eTickets,
        BackgroundBranding,
        SplashscreenBranding,
        CameraPicture
    }

    /**
     * Oeffnet die Zugriffe fuer Datei "_strDateipfad" zum Schreiben.
     *
     * @param _strDateipfad   Kompletter Pfad der Datei, die geoeffnet werden soll.
     * @return  Datenstrom fuer das Schreiben in die Datei oder null
     */
    private static FileOutputStream openFileToWrite(final String _strDateipfad){
        Logger.enter();

        FileOutputStream outStream = null;

        try{
            // An existing file is truncated. Failure, including a missing parent directory,
            // returns null instead of throwing.
            outStream = new FileOutputStream(_strDateipfad);
        } catch(FileNotFoundException e){
            Logger.e("Fehler beim Oeffnen (Schreiben) der Datei \"" +
                     _strDateipfad + "\"! ");
        }

        return outStream;
    }

    /**
     * Speichert ein Bild.
     *
     * @param _bmpImage Bild.
     * @param _strPath Dateipfad
     * @return true, falls erfolgreich, sonst false
     */
    public static boolean saveImage(Bitmap _bmpImage, String _strPath) {
        Logger.enter();

        FileOutputStream fosImage;
        boolean bSaved = false;

        if (_bmpImage != null) {
            fosImage = openFileToWrite(_strPath);
            if (fosImage != null) {
                // PNG is lossless, so the quality value 100 is ignored by the compressor.
                bSaved = _bmpImage.compress(Bitmap.CompressFormat.PNG, 100, fosImage);
                try {
                    fosImage.flush();
                    fosImage.close();
                    // Setting the stream to null marks it as closed. The finally block then closes
                    // it again only if flush or close threw.
                    fosImage = null;
                } catch (IOException e) {
                    Logger.e("Fehler beim Schliessen des Streams! " + e);
                } finally {
                    if (fosImage != null) {
                        try {
                            fosImage.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // bSaved reflects only the result of compress. A failure while closing does not
                // change it.
                if (!bSaved) {
                    Logger.e("Fehler beim Speichern des Bildes!");
                }
            }
        }

        return bSaved;
    }


    /**
     * Oeffnet die Zugriffe fuer Datei "_strDateipfad" zum Lesen
     *
     * @param _strDateipfad   Kompletter Pfad der Datei, die geoeffnet werden soll.
     * @return InputStream-Objekt oder null
     */
    public static FileInputStream openFileToRead(final String _strDateipfad){
        Logger.enter();

        FileInputStream inStream = null;

        try{
            // Returns null when the file cannot be opened. Otherwise the caller owns the stream
            // and must close it.
            inStream = new FileInputStream(_strDateipfad);
        } catch(FileNotFoundException e){
            Logger.e("Fehler beim Oeffnen (Lesen) der Datei \"" +
                     _strDateipfad + "\"! ");
        }

        return inStream;
    }

    /**
     * Ermittelt den Anwendungspfad in der SD-Karte. (/storage/sdcard/Android/data/Packagename/files o.ae.)
     *
     * @param _context Kontext
     * @return Anwendungspfad (SD-Karte) - Falls SD-Karte nicht vorhanden wird ein leerer String zurueckgegeben.
     */
    public static String getAppPath(Context _context) {
        File file = null;

        try {
            // Any exception from the storage call falls back to the empty string, so this method
            // never returns null.
            file = _context.getExternalFilesDir(null);
        } catch (Exception e) {
            // Ohne Zugriff auf den externen Speicher wird ein leerer Pfad zurueckgegeben
        }

        return (file != null) ? file.getAbsolutePath() : "";
    }


    /**
     * Der Zugriff auf die Bilder bzw. Filme aus der SD-Karte (z.Bsp. Albumbilder) ist standardmaessig erlaubt. Damit dies nun nicht zugelassen wird, wird im
     * Anwendungsverzeichnis ein Eintrag mit dem Namen ".nomedia" (inkl. Punkt) angelegt.
     */
    public static void createNoMediaFile(Context _context){
        Logger.enter();

        // The ".nomedia" entry is created with mkdirs, which also creates the app path itself if
        // it is missing.
        File f = new File(FileManager.getAppPath(_context), ".nomedia");
        if(!f.exists()){
            f.mkdirs();
        }
    }

    /**
     * Loescht rekursiv alles unterhalb eines Verzeichnisses inkl. des Verzeichnisses.
     *
     * @param _strPath Pfad des Verzeichnisses
     */
    public static void deleteDirectory(String _strPath) {
        Logger.enter();

        File fVerzeichnis = new File(_strPath);

        if (fVerzeichnis.exists()) {
            // Deletion is depth-first: the contents are removed before the directory itself,
            // because File.delete fails on a non-empty directory.
            File[] farrInhalt = fVerzeichnis.listFiles();

            for (int i = 0; i < farrInhalt.length; i++) {
                if (farrInhalt[i].isDirectory()) {
                    deleteDirectory(farrInhalt[i].getAbsolutePath());
                } else {
                    farrInhalt[i].delete();
                }
            }

            fVerzeichnis.delete();
        }
    }
}
