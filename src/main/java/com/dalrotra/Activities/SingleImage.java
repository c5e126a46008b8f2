/*
 * Shows one image full-screen in a ZoomableImageView, taking its address from the "url" extra. A
 * copy already saved under the image folder in external storage is decoded and shown directly;
 * otherwise the address is loaded through Universal Image Loader. The close control behaves like
 * back.
 */
package com.dalrotra.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalrotra.Helper.ZoomableImageView;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;

import java.io.File;

public class SingleImage extends AppCompatActivity {
    ZoomableImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);
        // getExtras must not be null here; a missing "url" key gives "" rather than null.
        String url = getIntent().getExtras().getString("url", "");
        imageView = (ZoomableImageView) findViewById(R.id.imageView);
        // A local copy under DalroTra/Image, named by stripUploadUrl(url), is preferred. Otherwise
        // Universal Image Loader is set up with defaults and loads the URL.
        File f=new File(Environment.getExternalStorageDirectory()+"/DalroTra/Image/"+ AppUtilities.stripUploadUrl(url));
        if(f.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/DalroTra/Image/"+ AppUtilities.stripUploadUrl(url));
            imageView.setImageBitmap(bitmap);
        }else {
            // The loader is set up with defaults each time this branch runs, just before
            // displayImage uses it.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            ImageLoader.getInstance().displayImage(url, imageView);
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
