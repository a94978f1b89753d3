/*
 * Turns a byte-backed image into a Java 3D texture whose look is set by a skin-smoothing strength
 * and by contrast and brightness. setFields must run first: it keeps an untouched copy of the
 * image, builds a lookup table with a LookupOp over it, and makes the caller's image the processed
 * image. The smoothing path builds a skin-smoothed image once (threaded noise filter, hue-based
 * skin mask, separable box blur) and on each call mixes it with a fresh copy of the original into
 * m_SmoothedImage. Both update paths then run the lookup table into the reused processed image and
 * hand it to updateImageFrame. The pixel code indexes three bytes per pixel.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.swing.JPanel;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.Lut;

/**
 * Registered as the Updater when updateImageFrame refreshes the texture; the callback body is
 * empty.
 */
public class ProFaceImageControl extends JPanel implements ImageComponent2D.Updater {

    //5x5 weights used by sharpen(), they sum up to 52
    private static final int[] SMOOTH_KERNEL = {
            1, 1, 2, 1, 1,
            1, 2, 4, 2, 1,
            2, 4, 8, 4, 2,
            1, 2, 4, 2, 1,
            1, 1, 2, 1, 1 };

    /**
     * Appearance that receives the texture on every updateImageFrame call after the first.
     */
    private Appearance m_App;
    private Texture2D m_Texture;
    private ImageComponent2D m_Image;
    /**
     * Image handed to setFields; it is also the source for the TextureLoader.
     */
    private BufferedImage m_TextureImage;
    //images
    private BufferedImage m_ProcessedImage;
    /**
     * Original mixed with the skin-smoothed image; it stays null until sharpenTexture first runs,
     * and the contrast path checks that to pick its source.
     */
    private BufferedImage m_SmoothedImage;
    /**
     * Skin-smoothed image, computed on the first sharpenTexture call and reused by every later
     * one.
     */
    private BufferedImage m_FilteredImage;
    /**
     * Unmodified copy of the input; each smoothing step starts again from it.
     */
    private BufferedImage m_OrigImage;
    /**
     * Filled in place by Lut.calcContrastLut and read through m_LookupOp, so a refill changes what
     * the op produces.
     */
    protected LookupTable m_LookupTable;
    protected LookupOp m_LookupOp;
    protected int m_BitDepth;
    /**
     * Lets the smoothing path fill a neutral table (contrast 0, brightness 0) only while no
     * contrast call has run, so later smoothing keeps the user's contrast.
     */
    private boolean isLookupTableFilled = false;

    /**
     * Must run before either updateImage overload. With a null image only the three references are
     * stored, and sharpenTexture then does nothing.
     */
    public void setFields(Texture2D texture, Appearance appearance, BufferedImage img) {
        this.m_TextureImage = img;
        this.m_Texture = texture;
        this.m_App = appearance;

        if (m_TextureImage != null) {
            m_BitDepth = ImageTools.getBitDepth(m_TextureImage);
            // A separate copy, because the lookup filter later writes into m_ProcessedImage, which
            // is the caller's image.
            m_OrigImage = ImageTools.copyImageData(img, null, m_BitDepth);
            // Aliases the caller's image, so the first LookupOp filter writes its result into that
            // same object.
            m_ProcessedImage=img;

            m_LookupTable = Lut.createLookupTable(m_BitDepth);
            m_LookupOp = new LookupOp(m_LookupTable, null);

            m_Image = new ImageComponent2D(m_Texture.getFormat(),
                    m_TextureImage.getWidth(), m_TextureImage.getHeight());

            //flags 6: by reference, y up
            TextureLoader loader = new TextureLoader(m_TextureImage, 6);
            m_Image = loader.getImage();
            BufferedImage bImage = m_Image.getImage();
            m_Image.set(bImage);
            // Read capabilities are set so Java 3D allows the image and its format to be read back
            // after the component goes live.
            m_Image.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
            m_Image.setCapability(ImageComponent2D.ALLOW_FORMAT_READ);
        }

    }
    /**
     * State of the texture built by updateImageFrame; texture2D being null marks the first call.
     */
    BufferedImage bImage = null;
    Texture2D texture2D = null;
    ImageComponent2D imageComp2D;

    /**
     * The first call creates an RGBA texture over a by-reference, y-up image component holding the
     * processed image. Later calls take that component back from the texture, request an update
     * over the whole image with this object as Updater, and set the texture on m_App.
     */
    private void updateImageFrame() {
        bImage = m_ProcessedImage;
        if (texture2D == null) {
            texture2D = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA,
                    bImage.getWidth(), bImage.getHeight());
            texture2D.setCapability(7);
            imageComp2D = new ImageComponent2D(ImageComponent.FORMAT_RGBA,
                    bImage.getWidth(), bImage.getHeight(), true, true);
            imageComp2D.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
            imageComp2D.set(bImage);
            texture2D.setImage(0, imageComp2D);
            texture2D.setEnable(true);
        } else {
           imageComp2D = (ImageComponent2D) texture2D.getImage(0);
           imageComp2D.updateData(this, 0, 0, bImage.getWidth(), bImage.getHeight());
            m_App.setTexture(texture2D);
        }

    }

    /**
     * Java 3D calls this back from the updateData request in updateImageFrame; because it is
     * empty, the callback itself writes no pixels.
     */
    @Override
    public void updateData(ImageComponent2D img, int x, int y, int width, int height) {
    }

    /**
     * Refills the table for contrast and brightness with a maximum of 2^8 - 1 = 255. It filters
     * the smoothed image once sharpening has run, and the original otherwise. The result goes into
     * m_ProcessedImage, which is reused as the destination, and is then pushed to the texture.
     */
    public void updateImage(int fContrast, int fBrightness) {
        Lut.calcContrastLut(m_LookupTable, fContrast, fBrightness,
                (int) (Math.pow(2, 8) - 1));
        if (!isLookupTableFilled) {
            isLookupTableFilled = true;

        }
        if (m_SmoothedImage != null) {
            m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);
            updateImageFrame();
        } else {
            m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
            updateImageFrame();
        }
    }

    /**
     * Applies a smoothing strength and then the current lookup table.
     */
    public void updateImage(int fSharpen) {
        //fill the lookup table once before it is used for filtering
        if (!isLookupTableFilled) {
            Lut.calcContrastLut(m_LookupTable, 0, 0,
                    (int) (Math.pow(2, 8) - 1));
            isLookupTableFilled = true;

        }
        this.sharpenTexture(fSharpen);

        // Whenever m_OrigImage exists, sharpenTexture has just created m_SmoothedImage, so this
        // branch runs after any successful setFields.
        if (m_SmoothedImage != null) {
            m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);
            updateImageFrame();
        }

    }

    /**
     * Blends the cached skin-smoothed image into a fresh copy of the original and stores the
     * result in m_SmoothedImage. The sign of the strength is dropped and mix = strength / 30. For
     * example, 15 gives an even half-and-half mix and 30 gives only the smoothed image. Above 30
     * the weight on the original turns negative and the result is pushed past the smoothed value.
     * For example, 45 gives mix 1.5, and smoothed 100 with original 200 gives 150 - 100 = 50,
     * clamped to 0..255.
     */
    public void sharpenTexture(int fSharpen) {
        if (m_OrigImage != null) {
            //the skin smoothed image is computed only once
            if (m_FilteredImage == null) {
                System.out.println("ORIG:" + m_OrigImage.getType() + ":" + m_OrigImage.getColorModel());
                m_FilteredImage = ImageTools.copyImageData(m_OrigImage, null, m_BitDepth);

                //create byte arrays
                byte[] sourceImage = ((DataBufferByte) m_OrigImage.getRaster().getDataBuffer()).getData();
                byte[] filteredImage = ((DataBufferByte) m_FilteredImage.getRaster().getDataBuffer()).getData();

                // TYPE_3BYTE_BGR stores blue, green, red in that order, so red is the byte at
                // offset 2; other layouts are read with red first.
                int redchannel=0;
                if (m_OrigImage.getType()==BufferedImage.TYPE_3BYTE_BGR)
                    redchannel=2;
                skinSmoothing(sourceImage, filteredImage, m_OrigImage.getWidth(), m_OrigImage.getHeight(),redchannel);
            }

            //start from a fresh copy of the original image
            if (m_SmoothedImage == null) {
                m_SmoothedImage = ImageTools.copyImageData(m_OrigImage, null, m_BitDepth);
            } else {
                // Copying the original back over the existing buffer keeps blends from piling up
                // across calls and avoids a new allocation.
                byte[] src = ((DataBufferByte) m_OrigImage.getRaster().getDataBuffer()).getData();
                byte[] des = ((DataBufferByte) m_SmoothedImage.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, des, 0, src.length);
            }
            DataBuffer dbS = m_SmoothedImage.getRaster().getDataBuffer();
            byte[] originalImage = ((DataBufferByte) dbS).getData();

            byte[] filteredImage = ((DataBufferByte) m_FilteredImage.getRaster().getDataBuffer()).getData();
            if (fSharpen < 0) {
                fSharpen = -fSharpen;
            }

            //mix the smoothed image into the original
            double mix = (fSharpen / 30.0);
            double mmix = 1.0 - mix;

            int i;
            // Both buffers are copies of m_OrigImage, so they have the same length.
            int l = filteredImage.length;
            for (i = 0; i < l; i++) {
                int b1 = filteredImage[i] & 0xff;
                int b2 = originalImage[i] & 0xff;
                // The cast to int truncates, so 127.8 becomes 127.
                int mixed = (int) (mix * b1 + mmix * b2);
                if (mixed < 0) {
                    mixed = 0;
                }
                if (mixed > 255) {
                    mixed = 255;
                }
                originalImage[i] = (byte) (mixed & 0xff);
            }
        }

    }

    /**
     * implements skin smoothing algorithm
     * @param sourceImage source pixel data, 3 bytes per pixel
     * @param filteredImage receives the smoothed pixel data
     * @param w image width
     * @param h image height
     * @param redchannel 2 if the red component is the last byte of a pixel
     */
    public static void skinSmoothing(byte[] sourceImage, byte[] filteredImage, int w, int h,int redchannel) {
        // Holds the final blend, which is copied back into filteredImage at the end.
        byte[] temp = new byte[filteredImage.length];

        // Each stage prints its run time in milliseconds (nanoseconds / 1,000,000).
        long t1 = System.nanoTime();
        // Noise filter with threshold 14, a 7x7 window and one pass; every later step works on
        // this result in filteredImage.
        noiseFilterRGB(sourceImage, filteredImage, w, h, 14, 7, 1);
        System.out.println("ProFaceImageControl:skinSmoothing:NoiseFilter took:" + ((System.nanoTime() - t1) / 1000000));

        long t2=System.nanoTime();
            int x,y;

            float[] hsb=new float[3];

            float[] hues=new float[w*h];

            //get image with intensity value of hue
            for (y=0;y<h;y++) {
                for (x=0;x<w;x++) {
                    int ywx3=(y*w+x)*3;
                    // redchannel only swaps which of the outer two bytes is read as red and which
                    // as blue; green is always the middle byte.
                    int r = redchannel==2?filteredImage[ywx3+2]&0xff:filteredImage[ywx3+0]&0xff;
                    int g=filteredImage[ywx3+1]&0xff;
                    int b = redchannel==2?filteredImage[ywx3+0]&0xff:filteredImage[ywx3+2]&0xff;
                    // RGBtoHSB returns hue as a fraction of the full colour circle.
                    Color.RGBtoHSB(r, g, b, hsb);
                    hues[y*w+x]=hsb[0];
                }
            }

            byte[] mask=new byte[w*h];
            //binarize hue
            for (y=0;y<h;y++) {
                int yw=y*w;
                for (x=0;x<w;x++) {
                    float hue=hues[yw+x];
                    // Marks skin-coloured pixels, whose hue lies strictly between 0.012 and 0.118
                    // of the circle (about 4.3 to 42.5 degrees).
                    if (hue>0.012f && hue<0.118f)
                        mask[yw+x]=1;
                }
            }

            //spread the mask with a box sum, horizontally first (hues array is reused)
            int binrad=5;
            float[] weights=new float[mask.length];
            // The hue values are no longer needed once the mask exists, so their array stores the
            // row sums.
            float[] rowsums=hues;
            for (y=0;y<h;y++) {
                int yw=y*w;
                float sum=0.0f;
                for (x=0;x<binrad;x++) {
                    if (mask[yw+x]>0)
                        sum+=1.0f;
                }
                for (x=0;x<w;x++) {
                    if (x>=binrad && mask[yw+x-binrad]>0)
                        sum-=1.0f;
                    if (x<w-binrad && mask[yw+x+binrad]>0)
                        sum+=1.0f;
                    rowsums[yw+x]=sum;
                }
            }
            //then vertically
            float max=0.0f;
            for (x=0;x<w;x++) {
                float sum=0.0f;
                for (y=0;y<binrad;y++) {
                    sum+=rowsums[y*w+x];
                }
                for (y=0;y<h;y++) {
                    if (y>=binrad)
                        sum-=rowsums[(y-binrad)*w+x];
                    if (y<h-binrad)
                        sum+=rowsums[(y+binrad)*w+x];
                    weights[y*w+x]=sum;
                    if (sum>max)
                        max=sum;
                }
            }
            //normalize to blending weights within [0,0.5]
            for (int i=0;i<mask.length;i++) {
                float we=weights[i]/max/2.0f;
                if (we<0.0f)
                    we=0.0f;
                if (we>0.5f)
                    we=0.5f;
                weights[i]=we;
            }
            System.out.println("ProFaceImageControl:skinSmoothing:HueMap took:" + ((System.nanoTime() - t2) / 1000000));

            long t3=System.nanoTime();

            //outside of skin areas use the average of source and noise filtered pixels
            for (y=0;y<h;y++) {
                int yw=y*w;
                for (x=0;x<w;x++) {
                    int xy=yw+x;
                    int ywx3=(yw+x)*3;
                    if (weights[xy]<0.3) {
                    filteredImage[ywx3+0]=(byte)(((sourceImage[ywx3+0]&0xff)+(filteredImage[ywx3+0]&0xff))/2);
                    filteredImage[ywx3+1]=(byte)(((sourceImage[ywx3+1]&0xff)+(filteredImage[ywx3+1]&0xff))/2);
                    filteredImage[ywx3+2]=(byte)(((sourceImage[ywx3+2]&0xff)+(filteredImage[ywx3+2]&0xff))/2);
                    }
                }

            }

            //two rounds of a separable box blur, the image is transposed between the passes
            int blurrad=10;
            byte[] blurred=new byte[filteredImage.length];
            byte[] blurredt=new byte[filteredImage.length];
            System.arraycopy(filteredImage,0,blurredt,0,filteredImage.length);
            for (int loop=0;loop<2;loop++) {
                boxBlurRows(blurredt,blurred,w,h,blurrad);
                transpose(blurred,blurredt,w,h);
                boxBlurRows(blurredt,blurred,h,w,blurrad);
                transpose(blurred,blurredt,h,w);
            }
            // The last transpose writes back into blurredt, so the finished blur is there.
            blurred=blurredt;

            //blend the blurred image into skin areas
            for (y=0;y<h;y++) {
                int yw=y*w;
                for (x=0;x<w;x++) {
                    int ywx3=(yw+x)*3;
                    float blend=weights[yw+x];
                    if (blend>0.1) {
                        int origr=filteredImage[ywx3+0]&0xff;
                        int origg=filteredImage[ywx3+1]&0xff;
                        int origb=filteredImage[ywx3+2]&0xff;
                        int sumr=blurred[ywx3+0]&0xff;
                        int sumg=blurred[ywx3+1]&0xff;
                        int sumb=blurred[ywx3+2]&0xff;
                        sumr=(int)(sumr*blend+origr*(1.0f-blend));
                        if (sumr>255)
                            sumr=255;
                        sumg=(int)(sumg*blend+origg*(1.0f-blend));
                        if (sumg>255)
                            sumg=255;
                        sumb=(int)(sumb*blend+origb*(1.0f-blend));
                        if (sumb>255)
                            sumb=255;
                        temp[ywx3+0]=(byte)sumr;
                        temp[ywx3+1]=(byte)sumg;
                        temp[ywx3+2]=(byte)sumb;
                    } else {
                        temp[ywx3+0]=filteredImage[ywx3+0];
                        temp[ywx3+1]=filteredImage[ywx3+1];
                        temp[ywx3+2]=filteredImage[ywx3+2];
                    }
                }
            }
            System.arraycopy(temp,0,filteredImage,0,filteredImage.length);
            System.out.println("ProFaceImageControl:skinSmoothing:BlurFilter took:" + ((System.nanoTime() - t3) / 1000000));
    }

    /**
     * box blur along rows of 3 byte pixels, the window is shortened at the row ends
     */
    private static void boxBlurRows(byte[] src, byte[] dst, int len, int rows, int rad) {
        for (int y=0;y<rows;y++) {
            int yw=y*len;
            int sum0=0;
            int sum1=0;
            int sum2=0;
            for (int x=0;x<rad;x++) {
                int o=(yw+x)*3;
                sum0+=src[o]&0xff;
                sum1+=src[o+1]&0xff;
                sum2+=src[o+2]&0xff;
            }
            for (int x=0;x<len;x++) {
                int divisor=2*rad;
                if (x>=rad) {
                    int o=(yw+x-rad)*3;
                    sum0-=src[o]&0xff;
                    sum1-=src[o+1]&0xff;
                    sum2-=src[o+2]&0xff;
                } else {
                    divisor=rad+1+x;
                }
                if (x<len-rad) {
                    int o=(yw+x+rad)*3;
                    sum0+=src[o]&0xff;
                    sum1+=src[o+1]&0xff;
                    sum2+=src[o+2]&0xff;
                } else {
                    divisor=2*rad-(x-(len-rad));
                }
                int o=(yw+x)*3;
                dst[o+0]=(byte)(sum0/divisor);
                dst[o+1]=(byte)(sum1/divisor);
                dst[o+2]=(byte)(sum2/divisor);
            }
        }
    }

    /**
     * transposes a w x h image of 3 byte pixels into a h x w one
     */
    private static void transpose(byte[] src, byte[] dst, int w, int h) {
        for (int y=0;y<h;y++) {
            for (int x=0;x<w;x++) {
                int from=(y*w+x)*3;
                // In the output, rows have length h, so pixel (x, y) moves to row x, column y; src
                // and dst must be different arrays.
                int to=(x*h+y)*3;
                dst[to+0]=src[from+0];
                dst[to+1]=src[from+1];
                dst[to+2]=src[from+2];
            }
        }
    }

    /**
     * blends each pixel with its weighted 5x5 neighbourhood average, the strength is given by sharpen
     */
    public void sharpen(int sharpen, byte[] data, byte[] buf, int w, int h) {
        double mix = sharpen < 0 ? -(double) sharpen / 20.0 : sharpen / 10.0;
        double mmix = 1.0 - mix;
        int rowlen = 3 * w;
        //first and last rows are copied unchanged
        System.arraycopy(data, 0, buf, 0, rowlen);
        System.arraycopy(data, (h - 1) * rowlen, buf, (h - 1) * rowlen, rowlen);
        int[] orig = new int[3];
        int[] newv = new int[3];
        // The loops cover rows 2..h-3 and pixels 2..w-3 (byte offset 6 is pixel 2), so the 5x5
        // window never leaves the image.
        for (int y = 2; y < h - 2; y++) {
            int ytw = y * rowlen;
            int ypotw = ytw + rowlen;
            //first and last pixels of the row are copied unchanged
            buf[ytw] = data[ytw];
            buf[ytw + 1] = data[ytw + 1];
            buf[ytw + 2] = data[ytw + 2];
            buf[ypotw - 3] = data[ypotw - 3];
            buf[ypotw - 2] = data[ypotw - 2];
            buf[ypotw - 1] = data[ypotw - 1];
            for (int x = 6; x < rowlen - 6; x += 3) {
                int ytwx = ytw + x;
                for (int c = 0; c < 3; c++) {
                    orig[c] = data[ytwx + c] & 0xff;
                    int sum = 0;
                    int k = 0;
                    for (int ky = -2; ky <= 2; ky++) {
                        int rowbase = ytwx + ky * rowlen + c;
                        for (int kx = -2; kx <= 2; kx++) {
                            sum += SMOOTH_KERNEL[k++] * (data[rowbase + kx * 3] & 0xff);
                        }
                    }
                    // Dividing by the kernel total of 52 keeps the average within 0..255.
                    newv[c] = sum / 52;
                }
                for (int c = 0; c < 3; c++) {
                    int o = ytwx + c;
                    int v;
                    if (newv[c] < 0) {
                        v = (int) (orig[c] * mmix);
                    } else if (newv[c] > 255) {
                        v = (int) (255.0 * mix + orig[c] * mmix);
                    } else {
                        v = (int) (newv[c] * mix + orig[c] * mmix);
                    }
                    // When extrapolation leaves the byte range, the original value is kept rather
                    // than clamped.
                    if (v < 0 || v > 255) {
                        v = orig[c];
                    }
                    buf[o] = (byte) v;
                }
            }
        }
    }

    /**
     * Splits the rows into one band per available processor, with the last band taking the
     * remainder. For example, height 10 on 4 processors gives rows 0-2, 2-4, 4-6 and 6-10. If
     * height is below the processor count, only the last thread gets rows. Each thread reads sdata
     * and writes only its own rows of ddata; the joins wait for all of them before returning.
     */
    public static void noiseFilterRGB(final byte[] sdata, final byte[] ddata, final int width, final int height, final int threshold, final int kernelsize, final int iters) {

        int CPUcount = Runtime.getRuntime().availableProcessors();

        //split the rows between the available processors
        int l = height / CPUcount;
        Thread[] ts = new Thread[CPUcount];
        for (int c = 0; c < CPUcount; c++) {
            final int starty = l * c;
            final int stopy = c < CPUcount - 1 ? starty + l : height;
            int t = c + 1;
            ts[c] = new Thread(new Runnable() {

                public void run() {
                    noiseFilterInnerRGB(sdata, ddata, width, height, threshold, starty, stopy, kernelsize, iters);
                }
            });
            ts[c].start();
        }
        for (int c = 0; c < CPUcount; c++) {
            try {
                ts[c].join();
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Each thread works on its own full-size buffers. It loads its band plus km rows above and
     * below so the window can see neighbours. Only band rows are updated and written back, so with
     * more than one pass the border rows keep their source values. With kernel size 7, km = 3 and
     * kkm = 24.
     */
    private static void noiseFilterInnerRGB(byte[] sdata, byte[] ddata, int w, int h, int threshold, int starty, int stopy, final int kernelsize, final int iters) {
        int i, j, x, y, xx, yy;
        int[] interm = new int[w * h];
        int km = kernelsize / 2;
        int kkm = kernelsize * kernelsize / 2;
        int top = w * h;
        int starti = (starty - km) * w;
        if (starti < 0) {
            starti = 0;
        }
        int stopi = (stopy + km) * w;
        if (stopi > top) {
            stopi = top;
        }
        int starti2 = (starty) * w;
        int stopi2 = (stopy) * w;

        int[] avepic = new int[w * h];

        //per channel: compare each pixel with the mean of its similar neighbours (or of all of them
        //if too few are similar) and pull it towards that mean, the more the larger the difference

        //considered similar if differ less than
        int similaritylimit = 30;
        int tdtd = threshold * threshold;
        for (int channel = 0; channel < 3; channel++) {
            // The start index of j is simply starti * 3 + channel, which selects one channel of
            // the interleaved bytes.
            for (j = starti * 3 + (channel == 1 ? 1 : channel == 2 ? 2 : 0), i = starti; i < stopi; i++, j += 3) {
                interm[i] = sdata[j] & 0xff;
            }

            for (int iter = 0; iter < iters; iter++) {
                for (y = starty; y < stopy; y++) {
                    int yoffs = y * w;
                    int lowyy = y - km;
                    int highyy = y + km;
                    for (x = 0; x < w; x++) {
                        int offs = yoffs + x;
                        int cval = interm[offs];
                        int ave = 0;
                        int avec = 0;
                        int ave2 = 0;
                        int avec2 = 0;
                        int lowxx = x - km;
                        int highxx = x + km;
                        // Rows and columns outside the image are skipped, so edge pixels average
                        // over fewer neighbours.
                        for (yy = lowyy; yy <= highyy; yy++) {
                            if (yy < 0 || yy >= h) {
                                continue;
                            }
                            int yyoffs = (yy) * w;
                            for (xx = lowxx; xx <= highxx; xx++) {
                                if (xx < 0 || xx >= w) {
                                    continue;
                                }
                                int newval = interm[yyoffs + xx];
                                int d = cval - newval;
                                if (d < 0) {
                                    d = -d;
                                }
                                if (d < similaritylimit) {
                                    ave += newval;
                                    avec++;
                                }
                                ave2 += newval;
                                avec2++;
                            }
                        }
                        // The similar-only mean is used only when more than kkm neighbours pass
                        // (25 of 49 for size 7); otherwise the mean of the whole window is used.
                        // avepic stores pixel minus mean.
                        if (avec > kkm) {
                            avepic[offs] = cval - ave / avec;
                        } else {
                            avepic[offs] = cval - ave2 / avec2;
                        }
                    } //x
                }
                // All means are computed before any pixel changes, so every pixel in a pass sees
                // the previous pass's values.
                for (y = starty; y < stopy; y++) {
                    int yoffs = y * w;
                    for (x = 0; x < w; x++) {
                        int offs = yoffs + x;
                        int cval = interm[offs];
                        int diff = avepic[offs];
                        // med works out to the chosen mean. The weight is the squared difference
                        // capped at threshold squared. With threshold 14 (cap 196), pixel 100 and
                        // mean 93 give weight 49, and (93*49 + 100*147) / 196 = 98. A difference
                        // of 14 or more gives the mean outright.
                        int med = -(diff - cval);
                        if (diff < 0) {
                            diff = -diff;
                        }
                        int we = diff * diff;
                        if (we > tdtd) {
                            we = tdtd;
                        }
                        med = (med * we + cval * (tdtd - we)) / tdtd;
                        interm[offs] = med;
                    }
                }
            } //iters
            // Only the thread's own rows are written, so threads never write the same bytes.
            for (j = starti2 * 3 + (channel == 1 ? 1 : channel == 2 ? 2 : 0), i = starti2; i < stopi2; i++, j += 3) {
                ddata[j] = (byte) (interm[i]);
            }
        }
    }
}
