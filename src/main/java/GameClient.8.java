import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameClient {
	
	public byte[][] grid = new byte[15][29];
	public int slotTotal = 0;
	public int cursorY = 0;
	public int viewHeight = 0;
	public int fieldX = 0;
	public int maxScroll = 0;
	public int offset = 0; 
	
	public int clickCount = 0;
	public int index = 0;
	
	public static Panel panel; 
	
	public static byte menuIndex; 
	
	public static byte subIndex;  
	public static byte levelIndex; 
	
	public static byte[] payloadBytes;
	
	public static String[] labels;
	 
	public static int levelCount;     
	 
	public static int mapWidth;         
	public static int cycleCount;  
	 
	private static Player player;                 
	private static VolumeControl volumeControl;   
	private static Player[] players;     
	private static InputStream[] streams;          
	    
	public static Vector[] screens;
	
	public static int contentHeight;  
	public static int scrollOffset;   
	
	public static int pageStart = 0; 
	public static int pageSize = 0;  
		
	public static byte cursorSlot = 0;      
		
	public static long focusKind = -1L;                     
	    
	private static final int blockCount;              
	    
	private static final int pageCount;                     
	    
	private static int extraSize;                             
	    
	private static byte[] entryTypes;                            
	    
	private static Object[] entries;                             
	    
	private static int[] ownerIndex;                             
		    
	public static final int[] difficultyIcons;                       
	public static final int[] speedIcons;                      
		    
	public static final int menuCount;        
	public static final int subCount;             
	public static final int slotCount;                   
	    
	public static GameCanvas canvas; 
	
	public static int threadPriorityArg;        
	
	// PNG signature and IHDR prefix (first 16 bytes), followed by the IEND chunk (12 bytes)
	private static final byte[] pngHeader;	
	
	public static int[] crcTable;       
	    
	public static int randomSeed;                              
	    
	public static int[] crcTableAlt; 
	    
	public static int baseIndex;                                
		
	public static Vector currentScreen; 
		
	public static Vector nextScene;                             
		
	public static int sceneType; 
		
	public static boolean animating;      	
	 	
	public static Image backBuffer;   
	public static Graphics backGraphics; 
		
	public static int[] bgPixels;
		
	public static int enterMode; 
		
	public static int frames;
		
		/**
		 * Converts raw bytes by the type of the owning entry: 1 image, 2/3/4/6 int arrays, 5 text,
		 * anything else kept as bytes.
		 */
		public static final void storeEntry(int index, byte[] data) 
        {
                Object entry = null;
                switch (entryTypes[ownerIndex[index]]) {
                        case 1:
                                // Undecodable image data throws out of this method.
                                entry = Image.createImage(data, 0, data.length);
                                break;
                                
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                                entry = toIntArray(data);
                                break;
                                
                        case 5:
                                // A decoding failure leaves the entry null instead of keeping the
                                // bytes.
                                try{
                                entry = decodeUtf8(data, data.length);
                        }catch(Exception e) 
                        {}
                                break;
                                
                        default:
                                entry = data;
                }
                entries[index] = entry;
        }

        
        // Packs big-endian groups of four bytes into ints
        public static final int[] toIntArray(byte[] source) 
        {
                // The length must be a multiple of four. The loop walks backwards and fills each
                // int from its last byte (low) to its first (high), so bytes 00 00 01 02 give 258.
                int[] result = new int[source.length >> 2];
                for (int i = source.length; i > 0; )
                {
                        int index = --i >> 2;
                        result[index] = (source[i] & 0xFF)|((source[--i] & 0xFF) <<8)|((source[--i] & 0xFF) <<16)|((source[--i] & 0xFF) <<24);
                }
                return result;
        }

        
        /**
         * Reserves count consecutive entries after the fixed blocks and pages. The low 16 bits
         * hold the first index and the high bits hold count - 1, so blockCount + pageCount 10,
         * extraSize 3 and count 2 give 0x1000D. The first index must stay below 65536.
         */
        public static final int allocateSlot(int count, String tag) 
        {
                int slot = (extraSize + pageCount + blockCount) | ((count - 1) << 16);
                extraSize += count;
               
                return slot;
        }

        
        public static final Thread startThread( int arg) 
        {
        	Thread thread = new Thread( canvas);
        	thread.setPriority(10);
           // Set before start so the new thread can read it.
           threadPriorityArg = arg;
                // Because the thread starts inside the lock, it cannot notify canvas until wait
                // has released it, so the signal is not missed. An interrupt also ends the wait,
                // and the thread is still returned.
                synchronized (canvas) {
                	thread.start();	
                        try { 
                        	canvas.wait();
                        }
                        catch (Exception e){}
                }
              
                return thread;
        }

        
        /**
         * Returns null if reading fails for any reason.
         */
        public static final BitmapFont loadFont(byte[] data, int id, int scale, int glyphWidth, int glyphHeight) 
        {
                BitmapFont result = null;
                try{
                result =readFont(id, new DataInputStream(new ByteArrayInputStream(data)), scale, true, glyphWidth, glyphHeight);
                }catch (Exception e){}
                return result;
        }

        
        /**
         * Combined alpha is fgA + bgA - fgA*bgA/255. Each channel is the alpha-weighted sum
         * divided by it, clamped at 255 because the weights can exceed the combined alpha. For
         * example, fg 0x80FF0000 with bg 0xFF0000FF gives 0xFF8000FF.
         */
        public static final int blendColor(int bg, int fg) 
        {
                int fgR = (fg >> 16) & 0xFF;
                int fgG = (fg >> 8) & 0xFF;
                int fgB = fg & 0xFF;
                int fgA = (fg >> 24) & 0xFF;
                
                int bgR = (bg >> 16) & 0xFF;
                int bgG = (bg >> 8) & 0xFF;
                int bgB = bg & 0xFF;
                int bgA = (bg >> 24) & 0xFF;
                
                int a = fgA + bgA - ((fgA * bgA) / 255);
                // Two fully transparent colours give 0 instead of dividing by zero.
                int r = a == 0? 0: ((fgR * fgA) + (bgR * bgA)) / a;
                if (r > 255) {
                        r = 255;
                }
                int g = a == 0? 0: ((fgG * fgA) + (bgG * bgA)) / a;
                if (g > 255) {
                        g = 255;
                }

                int b = a == 0? 0: ((fgB * fgA) + (bgB * bgA)) / a;
                if (b > 255) {
                        b = 255;
                }
                return a << 24 | r << 16 | g << 8 | b;
        }

        
        /**
         * Reads a glyph count, that many chars, five descriptor bytes per glyph, then all glyph
         * pixels in one block.
         */
        public static final BitmapFont readFont(int id, DataInputStream stream, int depth, boolean scale, int maxWidth, int maxHeight)	throws IOException 
        {
        	BitmapFont result = null;
                int count = stream.readShort();
                char[] chars = new char[count];
                int i= 0;
        		for( i = 0 ; i < count; i++)
                {
                        chars[i] = stream.readChar();
                }
                
                byte[] descriptors = new byte[5*count ];

                stream.readFully(descriptors);
                int offset = 0;
                int[] offsets = new int[count];
                for( i = 0; i < count; i++)
                {
                        int index = i*5;
                        
                        offsets[i] = offset;
                        // Width times byte 1 is the glyph's pixel size, summed into offsets.
                        // Widths 6 and 8 with byte 1 of 10 give offsets 0 and 60 and 140 pixel
                        // bytes.
                        byte width = descriptors[index++];
                        offset += width * descriptors[index++];
                        index++;
                        byte padding = descriptors[index++];
                        // Byte 4 is rewritten in place, so BitmapFont receives it with width and
                        // padding already added.
                        descriptors[index] += width + padding;
                        
                }
                
                byte[] pixels = new byte[offset];
                stream.read(pixels);
                
                result = new BitmapFont(id, chars, descriptors, offsets, pixels, depth, scale, maxWidth, maxHeight);
                
                return result;
      
}      

        
        // Builds a PNG whose IDAT holds stored (uncompressed) deflate blocks
        public static final byte[] encodePng(int[] pixels, int width, boolean useAlpha) 
      {
            int pixelCursor = 0;
            // Pixels past the last whole row are ignored, and width must be nonzero.
            int height = pixels.length / width;
            int channels = useAlpha ? 4 : 3;
            int maxBlockHeight;
            // A stored deflate block holds at most 65535 bytes, so this is how many whole rows
            // (one filter byte plus width*channels) fit in one block. For width 100 RGB a row is
            // 301 bytes and 217 rows fit.
            maxBlockHeight = (0xFFFF / ((width * channels) + 1));
            // Rounds up. Height 300 with 217 rows per block gives 2 blocks, and height 0 still
            // gives one empty block.
            int blocks = ((height -1) / maxBlockHeight) + 1;
            // Row bytes, 5 header bytes per stored block, the 2-byte zlib header and the 4-byte
            // Adler-32. For width 100 RGB and height 300 this is 90300 + 10 + 2 + 4 = 90316.
            int dataSize = (height * ((width * channels)+ 1)) + (blocks *5) + 2 + 4;
            // The fixed 57 bytes are the signature and IHDR chunk (33), the IDAT length and type
            // (8), the IDAT CRC (4) and IEND (12).
            byte[] png = new byte[57 + dataSize];
            
            System.arraycopy(pngHeader, 0,png,0, 16);
            int i= 16;
            png[i++] = (byte)(width >> 24);
            png[i++] =(byte)(width >> 16);  
            png[i++] = (byte)(width >> 8);
            png[i++]= (byte)(width);
           
            png[i++] = (byte)(height >> 24);
            png[i++]= (byte)(height >> 16);
            png[i++] = (byte)(height >> 8);
            png[i++] = (byte)(height);
            // Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then compression, filter and interlace
            // method 0.
            png[i++] = 8;
            png[i++]= (byte)(useAlpha? 6: 2);
            png[i++]= 0;
            png[i++] = 0;
            png[i++]= 0;
            
            // The CRC covers the chunk type and data, which start 17 bytes back ("IHDR" at 12 plus
            // 13 data bytes), so pngHeader must hold the type at offset 12.
            i = appendCrc(png, i - 17, i);

            png[i++] = (byte)(dataSize >> 24);
            png[i++] = (byte)(dataSize >> 16);
            png[i++] = (byte)(dataSize >> 8);
            png[i++] = (byte)dataSize;
            
            int startPtr = i;
            png[i++] = 'I';
            png[i++] = 'D';
            png[i++] = 'A';
            png[i++] = 'T';
            
            // zlib header for deflate with a 32K window and no dictionary. 0x7801 is a multiple of
            // 31, as the check bits require.
            png[i++]= 0x78; 
            png[i++] = 1;
          
            int a = 1, b = 0;
           
            while (--blocks >= 0)
            {
                // BFINAL is set on the last block only. The other bits stay 0, which selects a
                // stored block.
                png[i++] = (byte)(blocks == 0 ? 1 : 0);
                int rows = height > maxBlockHeight ? maxBlockHeight : height;
                int blockSize = rows * ((width * channels) + 1);
                height -= rows;
                // LEN little-endian, then NLEN, its one's complement.
                png[i++] = (byte)blockSize;
                png[i++] = (byte)(blockSize >> 8);
                png[i++] = (byte)~blockSize;
                png[i++] = (byte)(~blockSize >> 8);
                
                while (--rows >= 0)
                {
                    // filter type 0 for each row
                    i++;
                    // The skipped filter byte is 0 only because a new Java array starts zeroed.
                    // Nothing here writes it.
                    int column = width;
                    while (--column >= 0)
                    {
                        int pixel = pixels[pixelCursor++];
                        // Pixels are read as 0xAARRGGBB and written R, G, B, then A when alpha is
                        // kept.
                        png[i++] = (byte)(pixel >> 16);
                        png[i++] = (byte)(pixel >> 8);
                        png[i++] = (byte)(pixel);
                        if (useAlpha) png[i++] = (byte)(pixel >> 24);
                    }
                }
                
                // Adler-32 over the block just written
                for (int back = blockSize; back > 0; back--)
                {
                        // Rereads the payload, filter bytes included but not the 5-byte block
                        // header. a and b carry over, so the sum spans all blocks.
                        a = (a + (png[i - back] & 0xFF)) % 65521;
                        b = (b + a) % 65521;
                }
            }
            
            // The trailer is big-endian: b, the high half, first.
            png[i++]= (byte)(b >> 8);
            png[i++] = (byte)b;
            
            png[i++] = (byte)(a >> 8);
            png[i++] = (byte)a;
            
            // The CRC covers "IDAT" and its data. The returned index is where IEND goes.
            startPtr = appendCrc(png, startPtr, i);
            
            // Bytes 16..27 of pngHeader are the whole IEND chunk.
            System.arraycopy(pngHeader,16, png, startPtr, 12);
            
            return png;
        }
        
        /**
         * Table-driven reflected CRC that starts from all ones and is inverted at the end, as PNG
         * chunks use. crcTable needs 256 entries.
         */
        public static final int crc32(byte[] frame, int start, int len)
{
            int poly = 0xffffffff;
            
            while (len-- > 0)
            {
                    poly = crcTable[(poly ^ frame[start++]) & 0xFF] ^ (poly >>> 8);
            }
            poly = ~poly;
            
            return poly;
        }
        
        
        /**
         * Writes the CRC of png[start..end) big-endian at end and returns the index past it. Four
         * bytes must be free there.
         */
        public static final int appendCrc(byte[] png, int start, int end) 
        {
                int crc = crc32(png, start, end - start);
                
                int i = end;
                
                png[i++] = (byte)(crc >> 24);
                png[i++] = (byte)(crc >> 16);
                png[i++] = (byte)(crc >> 8);
                png[i++] = (byte)crc;
                
                return i;
        }

        
        public static final int nextRandom() 
        {
                // After the first call |randomSeed| is below 2796203, so the product stays under
                // 350 million and cannot overflow. A zero seed stays zero and returns -1 every
                // time.
                randomSeed = (randomSeed *125) % 2796203;
                return Math.abs(randomSeed) -1;
        }

        
        public static final int randomInt(int range) 
        {
                // A range below 1 becomes 1 to avoid dividing by zero. Results lie in 0..range-1,
                // or -1 when nextRandom gives -1 and range exceeds 1.
                if (range < 1) {
                        range = 1;
                }
                return nextRandom() % range;
        }

        
       /**
        * The value is inverted on entry and exit, so passing an earlier result continues the
        * checksum over more bytes, and 0 starts afresh.
        */
       public static final int crc32Alt(byte[] v, int poly) 
        {
                int i, n;
                poly = ~poly;
                i = -1;
                n = v.length;
                while(++i < n) 
                       poly = crcTableAlt[(poly ^ v[i]) & 0xFF] ^ (poly >>> 8);
                
                poly = ~poly;
                
                return poly;
        }

        
       /**
        * Decodes one- to four-byte sequences. Continuation bytes and lead bytes from 0xF8 up are
        * skipped with no output, and a sequence cut off at the end of the array throws.
        */
       public static final String decodeUtf8(byte[] source, int length) 
        {
                // Each char takes at least one byte, so length chars always suffice.
                char[] result = new char[length ];
                int sourceCursor = 0;
                int targetCursor = 0;
                int current;
                char groupResult;
                while (sourceCursor< length)
                { 
                        if( ((current = source [sourceCursor] & 0xFF) < 0x80))
                        {
                                result[targetCursor ++]= (char)current;
                        }
                        else if(( current >> 3) == 0x1e)
                        {
                               // The char cast keeps only the low 16 bits of a four-byte code
                               // point.
                               groupResult= (char) (current & 0x07);
                               groupResult= (char) (groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor + 1] & 0xFF)& 0x3f;
                               
                                groupResult= (char)(groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor + 2] & 0xFF)& 0x3f;
                               
                               groupResult= (char)(groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor+ 3] & 0xFF)& 0x3f;
                               
                                result[targetCursor ++] =groupResult;
                                sourceCursor  += 3;
                        }
                        else if (( current >> 4) == 0xe)
                        {
                               groupResult = (char) (current & 0xf);
                               groupResult = (char) (groupResult << 6);
                               groupResult |= (char) (source[sourceCursor + 1] & 0xFF) & 0x3f;
                               
                               groupResult = (char) (groupResult << 6);
                               groupResult |= (char) ( source[sourceCursor + 2] & 0xFF) & 0x3f;
                               
                                result[targetCursor ++]=  groupResult;
                                sourceCursor  += 2;
                        }
                        else if (( current >> 5) == 0x6)
                        {
                               // C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                               groupResult = (char) (current & 0x1f);
                               groupResult = (char) (groupResult<< 6);
                               groupResult |= (char)( source[sourceCursor + 1] & 0xFF)& 0x3f;
                               result[targetCursor ++]= groupResult;
                               sourceCursor ++;
                        }
                        
                        // Together with the extra skips above, this passes over the whole
                        // sequence.
                        ++sourceCursor; 
                }
           
                
                return new String(result, 0, targetCursor);
        }

        
      public static final void prepareBackground() 
        { 
                if (enterMode != 1)
                {
                        return;
                }
              
                if (backGraphics == null)
                {
                        // Created once and reused for every fade.
                        int targetWidth = 240, targetHeight = 320;
                        backBuffer = Image.createImage(targetWidth, targetHeight);
                        backGraphics = backBuffer.getGraphics();
                }
               
                drawCurrent(backGraphics);
                
                if (bgPixels ==null)
                {
                        // alpha gradient rows used for the fade transition
                        int stretchHeight = baseIndex +1;
                        // Built once, sized from baseIndex at first use. A later change of
                        // baseIndex does not resize it.
                        bgPixels =new int[240 *2*stretchHeight];
                        int x, y;
                        for  (y = stretchHeight; --y >=0;)
                        {
                                for (x=480; --x >=0;)
                                {
                                        // Black, with alpha falling row by row from 255 at row 0
                                        // to 255/(baseIndex+1) at row baseIndex. For baseIndex 4
                                        // the rows are 255, 204, 153, 102 and 51.
                                        bgPixels[x + ((baseIndex -y) *480)] = (255 * (y + 1) / (baseIndex +1))<<24;
                                }
                        }
                }
                
        }
      
      public static final void drawScene (Graphics g)throws Exception 
  	{

              // A pending nextScene keeps the transition branch running even when frames is 0 or
              // below.
              if( frames <= 0 && nextScene== null)
              {
                      if( frames  ==0)
                      {
                              if( sceneType ==1)
                              {
                                      showScreen(5, currentScreen, -1);
                              }
                              // Pushing frames to -1 makes this step run only on the first idle
                              // frame.
                              frames --;
                      }
                      
                      selectFirstFlagged(currentScreen);
                      drawCurrent(g);
              }
              else
              {
                      int step;
                          int count = 0;
                      switch (enterMode)
                      {
                              
                              case 1:
                                
                                // The old screen is captured only when the transition starts at
                                // frames 2*baseIndex+2. From there count runs from baseIndex down
                                // to 0 (darkening), then back up to baseIndex+1.
                                if(frames== baseIndex*2 +3 -1)
                                {
                                        prepareBackground();
                                }
                                // count is the absolute value of step. With baseIndex 2 and frames
                                // starting at 6 the counts are 2, 1, 0, 1, 2, 3.
                                count =( (   step = baseIndex +1 - (-- frames)) < 0? -1: 1) *step;
                                // Midway the new scene is activated and captured again, so the
                                // fade-in shows the new screen.
                                if(frames== baseIndex)
                                {
                                        activate();
                                        prepareBackground();
                                }
                                
                                drawBackground(g, count);
                                        return;

                              // Modes 2 and 4 switch at once and zero frames. Mode 3 draws
                              // nothing.
                              case 2:
                                activate();
                                frames =0;
                                drawCurrent(g);
                                return;

                              case 0:
                                // animating stays true while frames counts down. The new scene is
                                // activated on the step that reaches 0.
                                if (!( animating = (--frames > 0)))
                                        activate();

                                drawCurrent(g);
                                return;

                              case 4:
                                frames =0;
                                activate();
                                drawCurrent(g);
                                return;

                              case 3:
                                return;

                      }
              }
      }

      
     public static final void drawBackground(Graphics g, int depth)  
      {
              g.drawImage(backBuffer, 0, 0, 0);

              // From baseIndex+1 up only the captured screen shows. depth must not be negative.
              if (depth >= baseIndex+1)
              { 
                      return;
              }

              int y= 0;
              do {
                      // One gradient row of 480 ints is two 240-pixel lines (scanlength 240), so
                      // every 2-line band of the 320 lines gets the same shade.
                      g.drawRGB(bgPixels, depth* 480, 240, 0, y, 240, 2, true);
                      y += 2;
              } while (y < 320);


      }

      
      public static final void drawCurrent(Graphics g)  {

              if (currentScreen == null)
                      return;

              if (g != null){
              
                      // Resets the clip to the full 240x320 screen so earlier clipping cannot hide
                      // parts of it.
                      g.setClip(0, 0, 240, 320);


              }

              switch (sceneType)
              {
                      case 1:
                        drawImages(g);
                              return;

                      case 0:
                        drawItems(g);
                              return;
              }

      }
      
      /**
       * Game actions are the Canvas codes: 1 up, 2 left, 5 right, 6 down, 8 fire.
       */
      public static final void handleKey(int keyCode, int gameAction) throws Exception 
	{
              // Keys are ignored while a transition runs.
              if (frames > 0)
                      return;

              // The panel gets every key except gameAction -7 and keyCode -6, which reach the
              // handling below.
              if (currentScreen == screens[15] && gameAction != -7 && keyCode != -6) {
                      panel.handleKey(keyCode, gameAction);

                      return;
              }

              if( currentScreen == screens[16]) {
                      switch(gameAction)
                      {
                              case 2:
                                // Steps back a page, never below 0. Forward moves only while the
                                // new start stays below cycleCount.
                                pageStart = (pageStart-pageSize>0)? pageStart-pageSize :0 ;
                                break;

                              case 5:
                                pageStart = (pageStart+pageSize<cycleCount)? pageStart+pageSize :pageStart ;
                                break;

                      }
              }
              if(currentScreen == screens[11] )
              {
                      switch (gameAction)
                      {
                              case 1:
                                scrollOffset = scrollOffset>0? scrollOffset-20: 0;
                              break;

                              case 6:
                                // Scrolls in steps of 20 and stops once the offset reaches
                                // contentHeight - 275.
                                scrollOffset = scrollOffset<contentHeight-275? scrollOffset+20: scrollOffset;
                              break;
                      }
              }

              if(currentScreen == screens[1])
              {
                      switch (gameAction)
                      {
                              case 2:
                              case 5:
                              case 8:
                              // Fire advances like right. Landing on an icon value of 131 or 130
                              // starts a new game at once, with no separate confirm.
                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                menuIndex = (byte)(menuIndex>0? --menuIndex: menuCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                menuIndex = (byte)(menuIndex<menuCount -1? ++menuIndex: 0);
                                              break;
                                      }

                                      if (difficultyIcons[menuIndex] == 131)
                                                startNewGame(false);
                                      if (difficultyIcons[menuIndex] == 130)
                                                startNewGame(true);
                                      return;
                              }
                              if ( focusKind == 1L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                subIndex =(byte)( subIndex>0? --subIndex: subCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                subIndex = (byte)(subIndex<subCount -1? ++subIndex: 0);
                                              break;
                                      }

                                      if (speedIcons[subIndex] == 133)
                                                playSound(500);
                                      return;
                              }
                              break;

                      }
              }

              if(currentScreen == screens[13])
              {
                      switch (gameAction)
                      {
                              
                              case 2:
                              case 1:
                              case 5:
                              case 8:
                              case 6:
                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                menuIndex = (byte)(menuIndex>0? --menuIndex: menuCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                menuIndex = (byte)(menuIndex<menuCount -1? ++menuIndex: 0);
                                              break;
                                      }


                                      switch (gameAction)
                                      {
                                              case 2:
                                              case 5:
                                              case 8:
                                              if (difficultyIcons[menuIndex] == 131)
                                                startNewGame(false);
                                              if (difficultyIcons[menuIndex] == 130)
                                                startNewGame(true);
                                              return;
                                      }

                              }
                              if ( focusKind == 1L)
                              {
                                      switch (gameAction)
                                      {
                                              // Left breaks out here and falls through to the
                                              // checks below, while right and fire return.
                                              case 2:
                                                subIndex = (byte)(subIndex>0? --subIndex: subCount -1);
                                                if (speedIcons[subIndex] == 133)
                                                        playSound(500);
                                              break;

                                              case 5:
                                              case 8:
                                                subIndex = (byte)(subIndex<subCount -1? ++subIndex: 0);
                                                if (speedIcons[subIndex] == 133)
                                                        playSound(500);
                                              return;
                                      }
                              }
                              if ( focusKind == 5L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                levelIndex = (byte)(levelIndex>0? --levelIndex: slotCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                levelIndex = (byte)(levelIndex<slotCount -1? ++levelIndex: 0);
                                              break;
                                      }
                                      return;
                               }
                                     
                              break;

                      }
              }

              if(currentScreen == screens[3])
              {
                      switch (gameAction)
                      {
                              case 2:
                              case 5:
                              case 8:

                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                menuIndex = (byte)(menuIndex>0? --menuIndex: menuCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                menuIndex = (byte)(menuIndex<menuCount -1? ++menuIndex: 0);
                                              break;
                                      }


                                      if (difficultyIcons[menuIndex] == 131)
                                                startNewGame(false);
                                      if (difficultyIcons[menuIndex] == 130)
                                                startNewGame(true);
                                      return;
                              }
                              // These branches do not return, so the key also reaches the scene
                              // handler at the end.
                              if ( focusKind == 1L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                subIndex = (byte)(subIndex>0? --subIndex: subCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                subIndex = (byte)(subIndex<subCount -1? ++subIndex: 0);
                                              break;
                                      }


                                      if (speedIcons[subIndex] == 133)
                                                playSound(500);
                              }
                              if ( focusKind == 5L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                levelIndex = (byte)(levelIndex>0? --levelIndex: slotCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                levelIndex = (byte)(levelIndex<slotCount -1? ++levelIndex: 0);
                                              break;
                                      }
                               }
                                     
                              break;

                      }
              }


              if (currentScreen == screens[17]) 
              {
                      // 4 columns by 3 rows, wrapping at the edges
                      int row = cursorSlot / 4, col = cursorSlot % 4;
                      // Wrapping keeps the other coordinate: slot 3 goes to 0 on right and to 11
                      // on up.
                      if (gameAction == 1) row = row > 0 ? (row - 1) : 2;
                      if (gameAction == 6) row = row < 2 ? (row + 1) : 0;
                      if (gameAction == 2) col = col > 0 ? (col - 1) : 3;
                      if (gameAction == 5) col = col < 3 ? (col + 1) : 0;
                      cursorSlot = (byte)(row * 4 + col);
              }

              
              if(keyCode==-7  || keyCode == -11)
              {
                      showScreen(3, currentScreen, -1);
                      return;
              }                                
              switch (sceneType)
              {
                      case 0:
                        handleMenuKey(gameAction);
                              return;
                              

                      case 1:
                        // In scene type 1, key code -6 or fire moves to screen 2.
                        if ( keyCode == -6 || gameAction == 8)  
                        {
                              showScreen(2, currentScreen, -1);
                        }
                              break;
              }
      }    
}
