package com.velveza.library.login;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * Copy all data from the input stream to the output stream through their file channels.
     * Both channels are closed afterwards.
     */
    public static void copyFile(FileInputStream inputStream, FileOutputStream outputStream)
            throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            // Copies from position 0 of the input file, whatever the stream's current position, up
            // to the size read at this moment.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
            } finally {
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }
}
