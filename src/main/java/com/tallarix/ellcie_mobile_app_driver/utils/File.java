package com.tallarix.ellcie_mobile_app_driver.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Static class to help store and load objects
 * in private files of the application.
 *
 */
public class File {

    private final static String TAG = "File";

    /**
     * Store any object in a private file of the application.
     *
     * To store an object, you must use an @Expose annotation on each variable
     * you want to store (you can both store private or public variable class attributes).
     *
     * @param context   The context of the file store location
     * @param fileName  The filename you want to store your value.
     * @param value     The value you want to store (you will get it by a call of loadObject())
     * @return          True if file successfully stored, false otherwise.
     */
    public static boolean storeObject(Context context, String fileName, Object value) {
        Logger.d(TAG, "storeObject()");
        try {
            // MODE_PRIVATE writes into app-private storage and replaces any existing file with
            // this name.
            FileOutputStream    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            PrintWriter    printWriter = new PrintWriter(bos);
            // Only @Expose fields are written. A null value is written as the JSON text "null".
            printWriter.write(convertObject2String(value));
            // Closing flushes the buffer and closes the file stream beneath it. PrintWriter does
            // not throw on write errors, so they are read back through checkError().
            printWriter.close();
            if (printWriter.checkError()) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Retrieve a buffer from a private file of the application.
     *
     * @param context   The associated context to the file
     * @param fileName  The filename of the file
     * @return          The buffer you want to read from the file, or null if an error occurred.
     */
    private static String    loadFile(Context context, String fileName) {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput(fileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // "\\Z" makes the whole content one token. An empty file has no token, so next()
            // throws NoSuchElementException, which is caught below.
            String content = new Scanner(bis).useDelimiter("\\Z").next();
            // Closing the buffered stream also closes fis.
            bis.close();
            return content;
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Retrieve an object from a private file of the application.
     *
     * @param context   The associated context to the file
     * @param fileName  The filename of the file
     * @param toClass   The class of the object
     * @return          The object you want to read from the file, or null if an error occurred.
     */
    @Nullable
    public static Object loadObject(Context context, String fileName, Class toClass) {
        Logger.d(TAG, "loadObject()");
        // When loadFile returns null, Gson's fromJson on a null string yields null, so the caller
        // gets null.
        String  content = loadFile(context, fileName);
        // The whole file content goes to the debug log.
        Logger.d(TAG, "loadObject: content:" + content);
        return (convertString2Object(content, toClass));
    }

    /**
     * Retrieve an object from a private file of the application.
     *
     * @param context   The associated context to the file
     * @param fileName  The filename of the file
     * @param type      The type of the object
     * @return          The object you want to read from the file, or null if an error occurred.
     */
    @Nullable
    public static Object loadObject(Context context, String fileName, Type type) {
        Logger.d(TAG, "loadObject()");
        String  content = loadFile(context, fileName);
        Logger.d(TAG, "loadObject: content:" + content);
        return (convertString2Object(content, type));
    }

    /**
     *
     * Transform an object into a string in order to save it , only @Expose attributes will be registered.
     *
     * @param obj   The object to transform into a string.
     * @return      The string.
     */
    public static String    convertObject2String(Object obj) {
        Logger.d(TAG, "convertObject2String()");
        GsonBuilder builder = new GsonBuilder();
        // Fields without @Expose are left out of the JSON.
        builder.excludeFieldsWithoutExposeAnnotation();

        Gson gson = builder.create();
        String json = gson.toJson(obj);
        Logger.d(TAG, "convertObject2String: json is: " + json);
        return (json);
    }

    /**
     *
     * Transform an string into a object which represent what you saved.
     *
     * @param str       The string to transform into object.
     * @param toClass   The class of the object.
     * @return          The object.
     */
    public static Object    convertString2Object(String str, Class toClass) {
        Logger.d(TAG, "convertString2Object()");
        GsonBuilder builder = new GsonBuilder();
        // Reading uses the same @Expose filter as writing. Fields without @Expose keep their
        // default or constructor values.
        builder.excludeFieldsWithoutExposeAnnotation();

        Gson gson = builder.create();

        // Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
        return (gson.fromJson(str, toClass));
    }

    /**
     *
     * Transform an string into a object which represent what you saved.
     *
     * @param str   The string to transform into object.
     * @param type  The type of the object.
     * @return      The object.
     */
    public static Object    convertString2Object(String str, Type type) {
        Logger.d(TAG, "convertString2Object()");
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();

        Gson gson = builder.create();

        // Use this overload for generic types such as lists, where a Class would lose the element
        // type.
        return (gson.fromJson(str, type));
    }

}
