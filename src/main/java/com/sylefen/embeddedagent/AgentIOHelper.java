/*
 * Stores agent data in app-private files: a marker whose existence records a first run,
 * Java-serialized objects, and raw byte arrays. Reads return null on failure, and writes give up
 * quietly after logging or printing the cause. Callers therefore treat null as "nothing stored".
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AgentIOHelper {
    // Method to check if this is the first time running the Agent
    public static boolean firstTimeCheck(Context context) {
        // Only the marker file's existence counts, so this must be checked before agentHasRun
        // creates the file, or every run looks like a repeat run.
        boolean firstTime;
        try {
            FileInputStream fileInputStream = context.openFileInput("EmbeddedAgentHasRun");
            AgentStreamHelper.close(fileInputStream);
            //Agent has run and we can move on
            firstTime = false;
        }
        catch (FileNotFoundException e) {
            firstTime = true;
        }

        return firstTime;
    }

    public static void agentHasRun(Context context) {
        FileOutputStream fileOutputStream;

        try {
            fileOutputStream = context.openFileOutput("EmbeddedAgentHasRun", Context.MODE_PRIVATE);
            // A single zero byte is written; the contents are never read.
            fileOutputStream.write(0);
            AgentStreamHelper.close(fileOutputStream);
        }
        catch (Exception e1) {
            System.out.println("Problem marking EmbeddedAgentHasRun file");
        }
    }

    /**
     * Returns the one object stored by writeObject, or null when the file is missing, empty
     * (EOFException) or unreadable; the object stream is closed before the file stream it wraps.
     */
    public static Object loadObject(Context context, String filename) {
        Object o = null;
        FileInputStream in = null;
        ObjectInputStream ois = null;
        try {
            in = context.openFileInput(filename);
            ois = new ObjectInputStream(in);
            o = ois.readObject();
        }
        catch (FileNotFoundException e1) {
        }
        catch (EOFException e2) {
            return null;
        }
        catch (StackOverflowError e3) {

        }
        catch (Exception e4) {
            Log.w("EA", "Not to worry: Exception caught trying loadObject", e4);
        }
        finally {
            AgentStreamHelper.close(ois);
            AgentStreamHelper.close(in);
        }
        return o;
    }

    /**
     * Copies the whole file through a 512-byte buffer until read returns -1, and returns its
     * bytes, or null on any error.
     */
    public static byte[] loadFile(Context context, String fileName) {
        ByteArrayOutputStream fileBuffer = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(context.openFileInput(fileName), 8192);
            fileBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int bytesRead;
            while( (bytesRead = bufferedInputStream.read(buffer)) != -1) {
                fileBuffer.write(buffer, 0, bytesRead);
            }
            bufferedInputStream.close();
            return fileBuffer.toByteArray();
        }
        catch(Exception e) {
            System.err.println("error loading file " + fileName + " exception message is " + e.getLocalizedMessage());
            return null;
        }
    }

    public static void writeObject(
            Context context,
            String filename,
            Object object)
    {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream;

        try {
            // MODE_PRIVATE truncates any existing file, so each write replaces the previous
            // object.
            fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // Takes an exclusive lock on the file's channel, held until the stream is closed.
            fileOutputStream.getChannel().lock();

            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // writeUnshared serializes the object as a fresh copy, without back-references to
            // anything written earlier on this stream.
            objectOutputStream.writeUnshared(object);

            // Closing the object stream flushes the serialized bytes; the file stream is closed
            // again in finally, so the lock is released even after a failure.
            AgentStreamHelper.close(objectOutputStream);
        }
        catch (Exception e) {
            Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
        }
        finally {
            AgentStreamHelper.close(fileOutputStream);
        }
    }

    public static void writeFile(
            Context context,
            String filename,
            byte[] bytes)
    {
        FileOutputStream fileOutputStream = null;

        try {
            // Follows the same replace-and-lock pattern as writeObject but writes the bytes with
            // no serialization framing, so loadFile, not loadObject, reads them back.
            fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fileOutputStream.getChannel().lock();

            fileOutputStream.write(bytes);
        }
        catch (Exception e) {
            Log.w("EA", "Normal behavior: Exception caught trying writeFile", e);
        }
        finally {
            AgentStreamHelper.close(fileOutputStream);
        }
    }
}
