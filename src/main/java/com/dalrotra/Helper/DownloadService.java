/*
 * Downloads the file at a URL into DalroTra/Image or DalroTra/Audio on external storage, under the
 * given file name. IntentService handles the intents one at a time on a worker thread. Progress
 * goes to the caller's ResultReceiver with result code 8344. A final bundle with position,
 * progress 100, file_type and from is sent after every attempt, including failed ones.
 */
package com.dalrotra.Helper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");
        String fileName = intent.getStringExtra("file_name");
        String fileType = intent.getStringExtra("file_type");
        String from = intent.getStringExtra("from");
        int position = intent.getIntExtra("position", 0);
        // A receiver must be supplied, because send is called on it without a null check.
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
        InputStream input = null;
        try {
            URL url = new URL(urlToDownload);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            OutputStream output;

            // Only the value "image" goes to the Image folder; every other type is written to
            // Audio. The parent folders are not created here and must already exist.
            if (fileType.equals("image")) {
                File file = resolveInside(new File(Environment.getExternalStorageDirectory() + "/DalroTra/Image/"), fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                output = new FileOutputStream(file);
            } else {
                output = new FileOutputStream(resolveInside(new File(Environment.getExternalStorageDirectory() + "/DalroTra/Audio/"), fileName));
            }
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                Bundle resultData = new Bundle();
                // The byte total is a long, so multiplying by 100 cannot overflow int. Example:
                // 512 of 2048 bytes gives 25.
                int progress = (int) (total * 100 / fileLength);
                resultData.putInt("progress", progress);
                receiver.send(8344, resultData);
                // writing data to file
                output.write(data, 0, count);
            }
            // closing streams
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // This runs after both success and IOException, so the receiver sees completion whatever
        // happened. Only this bundle carries position, file_type and from.
        Bundle resultData = new Bundle();
        resultData.putInt("position", position);
        resultData.putInt("progress", 100);
        resultData.putString("file_type", fileType);
        resultData.putString("from", from);
        receiver.send(8344, resultData);
    }

    /**
     * Resolves the name under base and compares canonical paths. The trailing separator stops a
     * sibling folder such as "Image2" from passing as "Image". Example: "a.png" passes, while
     * "../Audio/a.mp3" resolves outside and throws. onHandleIntent catches that exception and
     * still sends its final bundle.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
}
