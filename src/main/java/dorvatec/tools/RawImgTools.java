/*
 * Builds, transforms and stores 16-bit grayscale images kept as flat row-major short arrays, where
 * pixel (x, y) sits at index y*width+x and samples are read as unsigned through &0xFFFF. The
 * test-pattern, crop, shift, rotate, pad and width-scaling methods each return a new array and
 * leave their input untouched. scaleImgLevels16 is the exception and rewrites its argument in
 * place. createImg16, createImg8, getDataBuffer16 and lutFilterUShortImg connect these arrays to
 * BufferedImage rasters. Raw files hold two little-endian bytes per sample with no header, so the
 * caller must know the width.
 */
package dorvatec.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class RawImgTools {

  private RawImgTools() {
  }

  public static short[] createEmptyImg(int length) {
    short[] data = new short[length];
    for(int i=0;i<length;i++) {
      data[i] = (short)0;
    }
    return data;
  }

  public static short[] createImg(int width, int height, short pixVal) {
    int length = width*height;
    short[] data = new short[length];
    for(int i=0;i<length;i++) {
      data[i] = pixVal;
    }
    return data;
  }

  /**
   * Copies the first width*height samples into the raster's own backing array, so later changes to
   * imageData do not reach the image; imageData needs at least that many entries or arraycopy
   * throws.
   */
  public static BufferedImage createImg16(int width, int height, short[] imageData) {
    BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster raster = bimg.getRaster();
    DataBuffer buffer = raster.getDataBuffer();
    short[] arr = ((DataBufferUShort)buffer).getData();
    System.arraycopy(imageData, 0, arr, 0, width*height);
    return bimg;
  }

  public static BufferedImage createImg8(int width, int height, byte[] imageData) {
    BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
    WritableRaster raster = bimg.getRaster();
    DataBuffer buffer = raster.getDataBuffer();
    byte[] arr = ((DataBufferByte)buffer).getData();
    System.arraycopy(imageData, 0, arr, 0, width*height);
    return bimg;
  }

  /**
   * Rows 2, 4, 8, 16 and so on are fully white (0xFFFF), because markThisY doubles only after its
   * row is drawn. On every other row only the odd columns are white, since x%2 is 1 there.
   */
  public static short[] createDebugImg(int width, int height) {
    short[] data = createImg(width, height, (short)0);
    int markThisY = 2;
    for(int y=0;y<height;y++) {
      boolean markRow = y==markThisY;
      int markThisX=2;
      for(int x=0;x<width;x++) {
        if(markRow) {
          data[(y*width)+x] = (short)0xFFFF;
        } else {
          if((x%markThisX)==1) {
            data[(y*width)+x] = (short)0xFFFF;
          }
        }
      }
      if(markRow) {
        markThisY *= 2;
      }
    }
    return data;
  }

  /**
   * Repeats a ramp from 0 to maxVal; with maxVal 3 the samples run 0, 1, 2, 3, 0, 1 and so on.
   */
  public static short[] createDebugGradientImg(int width, int height, int maxVal) {
    short[] data = createImg(width, height, (short)0);
    int pixVal = 0;
    for(int i=0;i<(width*height);i++) {
      data[i] = (short)pixVal;
      pixVal++;
      if(pixVal>maxVal) {
        pixVal = 0;
      }
    }
    return data;
  }

  /**
   * Rejects a negative offset or a window reaching past the right or bottom edge. Example: a
   * 10-wide image cropped to 4x3 at (2,1) copies origImg[12..15] into cropped[0..3] for row y=1.
   */
  public static short[] cropImage16(short[] origImg, int origWidth, int origHeight, int newWidth, int newHeight, int offsetX, int offsetY) throws Exception {
    if(offsetX<0 || offsetY<0) {
      throw new Exception("Cannot crop to negative index!");
    }

    if(offsetX+newWidth > origWidth) {
      throw new Exception("Crop area outside of image bounds!");
    }

    if(offsetY+newHeight > origHeight) {
      throw new Exception("Crop area outside of image bounds!");
    }

    short[] cropped = new short[newWidth*newHeight];

    for(int y=0;y<origHeight;y++) {
      int newY = y-offsetY;

      // Rows above offsetY give a negative newY and are skipped; once newHeight rows are copied
      // the loop stops.
      if(newY>=0) {
        if(newY >= newHeight) {
          break; // ready
        } 

        int origX0 = y*origWidth;
        int newX0 = newY*newWidth;
        System.arraycopy(origImg, origX0+offsetX, cropped, newX0, newWidth);
      }
    }

    return cropped;
  }

  /**
   * Returns the raster's backing array itself, so writing to it changes the image; any buffer type
   * other than signed or unsigned short yields null.
   */
  public static short[] getDataBuffer16(BufferedImage img) {
    WritableRaster raster = img.getRaster();
    DataBuffer buffer = raster.getDataBuffer();
    short[] arr16 = null;
    if(buffer.getDataType()==DataBuffer.TYPE_SHORT) {
      arr16 = ((DataBufferShort)buffer).getData();
    } else if(buffer.getDataType()==DataBuffer.TYPE_USHORT) {
      arr16 = ((DataBufferUShort)buffer).getData();
    }
    return arr16;
  }

  /**
   * Finds the largest unsigned sample in the first size entries, then multiplies each by 65535/max
   * (integer division), clipping at 65535, and returns the factor used. Example: max 1000 gives
   * scale 65, so 1000 becomes 65000. With autolevels false the factor is 21 whatever max is.
   */
  public static int scaleImgLevels16(short[] image, int size, boolean autolevels) {
    int scale = 1;
    int max = 0;

    for(int i=0;i<size;i++) {
      if((image[i]&0xFFFF)>max) {
        max = image[i]&0xFFFF;
      }
    }

    // Keeps an all-zero image from dividing by zero; max 1 gives scale 65535 and zeros stay zero.
    if(max==0) {
      max = 1;
    }

    scale = 65535/max;
    if(!autolevels) {
      scale = 21;
    }

    // scale every pixel, clipping at 0xFFFF
    for(int i=0;i<size;i++) {
      int value = (image[i]&0xFFFF)*scale;
      if(value > 65535) {
        value = 65535;
      }
      image[i] = (short)(value&0xFFFF);
    }

    return scale;
  }

  /**
   * Looks up each sample by its unsigned value, so lut needs 65536 entries to cover every sample.
   * The result goes into dest's backing array and dest is returned; buffers of different length
   * print a message and give null.
   */
  public static BufferedImage lutFilterUShortImg(BufferedImage src, BufferedImage dest, short[] lut) throws Exception {
    short[] srcArr16 = getDataBuffer16(src);
    short[] destArr16 = getDataBuffer16(dest);

    if(srcArr16.length != destArr16.length) {
      System.out.println("lutFilterUShortImg: Internal Error, images different size");
      return null;
    }

    for(int i=0;i<srcArr16.length;i++) {
      short pixVal = srcArr16[i];
      short fromLut = lut[pixVal&0xFFFF];
      destArr16[i] = fromLut;
    }

    return dest;
  }

  /**
   * colsToAdd holds column indices in the widened image that stay zero; every other column copies
   * old column x minus the count of inserted columns to its left. Example: width 3 with colsToAdd
   * {1} gives width 4, where columns 0, 2 and 3 take old columns 0, 1 and 2.
   */
  public static short[] addZeroColumns(short[] dataToPad, int width, int height, int[] colsToAdd) throws Exception {
    int newWidth = width+colsToAdd.length;
    int newLength = newWidth*height;

    short[] padded = createEmptyImg(newLength);
    int skipped = 0;

    for(int x=0;x<newWidth;x++) {
      boolean skipThis = false;

      for(int i=0;i<colsToAdd.length;i++) {
        if(colsToAdd[i] == x) {
          skipThis = true;
          break;
        }
      }

      if(skipThis) {
        skipped++;
      } else {
        int newX = x;
        int oldX = x-skipped;
        for(int y=0;y<height;y++) {
          padded[(y*newWidth)+newX] = dataToPad[(y*width)+oldX];
        }
      }
    }

    return padded;
  }

  public static void writeShortToFile(short[] data, String filename) throws Exception {
    writeShortToFile(data, filename, 1);
  }

  /**
   * Transposes: sample (x, y) moves to row x, column y, so the result is origHeight wide and
   * origWidth high.
   */
  public static short[] colsToRows(short[] data, int origWidth) throws Exception {
    short[] rotated = new short[data.length];
    int origHeight = data.length/origWidth;

    System.out.println("rotate: data dimensions w, h: " + origWidth + " , " + origHeight);

    for(int y=0;y<origHeight;y++) {
      for(int x=0;x<origWidth;x++) {
        int newY = x; 
        int newX = y;
        rotated[(newY*origHeight)+newX] = data[(y*origWidth)+x];
      } 
    }

    return rotated;
  }

  /**
   * Moves every row by colsToShift, positive to the right and negative to the left, zero-filling
   * vacated columns. Example: with 3, shifted[row+3] = data[row+0]; with -3, shifted[row+0] =
   * data[row+3] and the last three columns stay zero.
   */
  public static short[] shiftCols(short[] data, int width, int colsToShift) throws Exception {
    short[] shifted = createEmptyImg(data.length);
    int height = data.length/width;
    for(int y=0;y<height;y++) {
      int offsetY=y*width;
      if(colsToShift>=0) {
        for(int x=colsToShift;x<width;x++) {
          shifted[offsetY+x]=data[offsetY+x-colsToShift];
        }
      } else {
        for(int x=0;x<width+colsToShift;x++) {
          shifted[offsetY+x]=data[offsetY+x-colsToShift];
        }
      }
    }

    return shifted;
  }

  /**
   * Rows are contiguous, so a vertical shift moves the whole array by rowsToShift*width. Positive
   * values move it down and zero the top rows; negative values move it up and zero the bottom.
   */
  public static short[] shiftRows(short[] data, int width, int rowsToShift) throws Exception {
    short[] shifted = createEmptyImg(data.length);
    int offset = rowsToShift*width;
    if(rowsToShift>=0) {
      for(int pos=offset;pos<shifted.length;pos++) {
        shifted[pos] = data[pos-offset];
      }
    } else {
      for(int pos=0;pos<data.length+offset;pos++) {
        shifted[pos] = data[pos-offset];
      }
    }
    return shifted;
  }

  /**
   * Nearest-neighbour horizontal resize: output column x takes old column floor(x/factor).
   * Example: 4 to 8 gives factor 2, so output columns 4 and 5 both take old column 2. A null array
   * or a non-positive width gives null.
   */
  public static short[] scaleWidth(short[] orig, int oldWidth, int newWidth) {
    if(orig==null || oldWidth<=0 || newWidth<=0) {
      return null;
    }
    
    int height = orig.length/oldWidth;

    double factor = (double)newWidth/oldWidth;
    short[] scaled = createEmptyImg(newWidth*height);
    for(int y=0;y<height;y++) {
      for(int x=0;x<newWidth;x++) {
        int oldX = (int)(x/factor);

        scaled[(y*newWidth)+x] = orig[(y*oldWidth)+oldX];
      }
    }

    return scaled;
  }


  static private final int ROTATE_RIGHT=1;
  static private final int ROTATE_LEFT=2;
  public static short[] rotateToRight(short[] data, int origWidth) throws Exception {
    return rotate(data, origWidth, ROTATE_RIGHT);
  }

  public static short[] rotateToLeft(short[] data, int origWidth) throws Exception {
    return rotate(data, origWidth, ROTATE_LEFT);
  }

  /**
   * Quarter turn giving an image origHeight wide and origWidth high. In a 3x2 image the top-left
   * sample ends at the bottom-left for a left turn and at the top-right for a right turn. Any
   * other direction leaves the result all zero.
   */
  private static short[] rotate(short[] data, int origWidth, int direction) throws Exception {
    short[] rotated = new short[data.length];
    int origHeight = data.length/origWidth;

    System.out.println("rotate: data dimensions w, h: " + origWidth + " , " + origHeight);

    for(int y=0;y<origHeight;y++) {
      for(int x=0;x<origWidth;x++) {
        if(direction == ROTATE_LEFT) {
          int newY = origWidth - x - 1;
          int newX = y;
          rotated[(newY*origHeight)+newX] = data[(y*origWidth)+x];
        } else if(direction == ROTATE_RIGHT) {
          int newX = origHeight - y - 1; 
          int newY = x;
          rotated[(newY*origHeight)+newX] = data[(y*origWidth)+x];
        } 
      } 
    }

    return rotated;
  }


  /**
   * sb is a view over buf, so filling it leaves buf's position at 0 and file.write sends all
   * pixels*2 bytes. A scale above 1 multiplies each sample, and the cast keeps only the low 16
   * bits.
   */
  public static void writeShortToFile(short[] data, String filename, int scale) throws Exception {
    int pixels = data.length;
    ShortBuffer dataBuf = ShortBuffer.wrap(data);
    ByteBuffer buf = ByteBuffer.allocate(pixels * 2);
    ShortBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    short pix = 0;

    for (int i = 0; i < pixels; i++) {
      pix = dataBuf.get();
      if(scale > 1) {
        pix = (short)(scale*pix);
      }
      sb.put(pix);
    }

    FileChannel file = new FileOutputStream(filename).getChannel();
    file.write(buf);
    file.close();
  }

  /**
   * An empty file gives null; pixelCount is size/2, so an odd trailing byte is ignored.
   */
  public static short[] readFileToShortArray(String filename) throws Exception {
    short[] data = null;
    ByteBuffer buf = null;

    FileChannel file =  new FileInputStream(filename).getChannel();

    if(file.size()<=0) {
      file.close();
      return null;
    }

    int pixelCount = ((int)file.size())/2;

    buf = ByteBuffer.allocate((int)file.size());
    data = new short[pixelCount];
    ShortBuffer dataBuf = ShortBuffer.wrap(data);

    file.read(buf);
    // read leaves the position at the end of the data; rewinding makes the short view start at the
    // first byte.
    buf.rewind();

    ShortBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    for (int i = 0; i < pixelCount; i++) {
      // Conversion
      dataBuf.put(sb.get());
    }

    // Free up memory
    sb=null;
    buf=null;
    dataBuf=null;

    file.close();

    // Garbage collection run
    System.gc();

    return data;
  }

  /**
   * Runs shiftCols and shiftRows by 3, -3 and 0 on a 640-wide raw file and writes each result to
   * its own file.
   */
  public static void main(String[] args) {
    // Testing shifting of cols and rows

try {
    short[] data = readFileToShortArray("./debug640x1024_1x1.raw");

    short[] data2 = shiftCols(data, 640, 3);
    writeShortToFile(data2, "./testshifted_Right3.raw");
    short[] data3 = shiftCols(data, 640, -3);
    writeShortToFile(data3, "./testshifted_Left3.raw");
    short[] data4 = shiftCols(data, 640, 0);
    writeShortToFile(data4, "./testshifted_none.raw");
    short[] data5 = shiftRows(data, 640, 3);
    writeShortToFile(data5, "./testshifted_down3.raw");
    short[] data6 = shiftRows(data, 640, -3);
    writeShortToFile(data6, "./testshifted_up3.raw");
    short[] data7 = shiftRows(data, 640, 0);
    writeShortToFile(data7, "./testshifted_upnone.raw");

} catch (Exception e) {
   e.printStackTrace();
}

  }
}
