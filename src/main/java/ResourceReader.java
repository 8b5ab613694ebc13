/*
 * Loads numbered resource blocks through GameClient and decodes them. Each read calls
 * setByte(block, 1) and reloadAll before getBytes, and some reads then call setFlagBits. readTrack
 * turns a point list into two closed loops of 7-byte segments and fills a Track. readBuffer fills
 * a Buffer with two counted lists of byte pairs. The remaining readers return a block's raw bytes.
 * Exceptions are caught in every method, so a failed read leaves its target only partly updated.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ResourceReader {

	/**
	 * These fields stay filled between calls, and readTrack copies them into each target.
	 */
	public byte[] data;
	public byte firstTag;
	public byte secondTag;
	public byte thirdTag;
	public byte fourthTag;
	public byte fifthTag;
	public byte sixthTag;
	public byte seventhTag;
	public byte eighthTag;
	public int count;

	public ResourceReader() {}

	/**
	 * The bytes are returned even if the setup calls threw.
	 */
	public final byte[] readBytes(int idx) {
		try{
			GameClient.setByte(idx,1);
			GameClient.reloadAll();
			GameClient.setFlagBits(idx,1);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return GameClient.getBytes(idx);
	}

	public final void readTrack(int idx, Track target) {
		try{
			GameClient.setByte(271 + idx, 1);
			GameClient.reloadAll();
			// The blocks for this method are numbered 271 + idx.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(GameClient.getBytes(271 + idx)));
			GameClient.setFlagBits(271 + idx, 1);
			GameClient.reloadAll();
			// point count, little-endian
			int value = 0;
			value |= input.readUnsignedByte();
			value |= input.readUnsignedByte() << 8;
			value |= input.readUnsignedByte() << 16;
			value |= input.readUnsignedByte() << 24;
			count = value;
			// A count of 0 or 1 skips decoding, so the target receives whatever data and tags this
			// reader still holds from an earlier call.
			if (count > 1) {
				// Each loop has count points and count segments, counting the closing one, and
				// each segment takes 7 bytes. With count 3 that is 2 * 3 * 7 = 42 bytes.
				data = new byte[14 * count];

				int currentValue = input.readInt();
				int pointA = (currentValue & 0xff000000) >> 24;
				int pointB = (currentValue & 0xff0000) >> 16;
				int pointC = (currentValue & 0xff00) >> 8;
				int pointD = currentValue & 0xff;
				firstTag = (byte) pointA;
				secondTag = (byte) pointB;
				fifthTag = (byte) pointC;
				seventhTag = (byte) pointD;
				int position = 0;
				// Each segment stores the previous point's first two bytes, loop flag 1, and then
				// all four bytes of the current point. Points are read with readInt, which is
				// big-endian, unlike the count.
				for (int index = 0; index < count - 1; ) {
					int prevA = pointA;
					int prevB = pointB;
					currentValue = input.readInt();
					pointA = (currentValue & 0xff000000) >> 24;
					pointB = (currentValue & 0xff0000) >> 16;
					pointC = (currentValue & 0xff00) >> 8;
					pointD = currentValue & 0xff;
					data[position++] = (byte) prevA;
					data[position++] = (byte) prevB;
					data[position++] = (byte) 1;
					data[position++] = (byte) pointA;
					data[position++] = (byte) pointB;
					data[position++] = (byte) pointC;
					data[position++] = (byte) pointD;
					index++;
				}

				// closing segment back to the first point
				data[position++] = (byte) pointA;
				data[position++] = (byte) pointB;
				data[position++] = (byte) 1;
				data[position++] = firstTag;
				data[position++] = secondTag;
				data[position++] = fifthTag;
				data[position++] = seventhTag;
				// The second loop's first point gives the third, fourth, sixth and eighth tags,
				// and its segments carry flag 0.
				currentValue = input.readInt();
				pointA = (currentValue & 0xff000000) >> 24;
				pointB = (currentValue & 0xff0000) >> 16;
				pointC = (currentValue & 0xff00) >> 8;
				pointD = currentValue & 0xff;
				thirdTag = (byte) pointA;
				fourthTag = (byte) pointB;
				sixthTag = (byte) pointC;
				eighthTag = (byte) pointD;
				for (int index = 0; index < count - 1; ) {
					int prevA = pointA;
					int prevB = pointB;
					currentValue = input.readInt();
					pointA = (currentValue & 0xff000000) >> 24;
					pointB = (currentValue & 0xff0000) >> 16;
					pointC = (currentValue & 0xff00) >> 8;
					pointD = currentValue & 0xff;
					data[position++] = (byte) prevA;
					data[position++] = (byte) prevB;
					data[position++] = (byte) 0;
					data[position++] = (byte) pointA;
					data[position++] = (byte) pointB;
					data[position++] = (byte) pointC;
					data[position++] = (byte) pointD;
					index++;
				}

				data[position++] = (byte) pointA;
				data[position++] = (byte) pointB;
				data[position++] = (byte) 0;
				data[position++] = thirdTag;
				data[position++] = fourthTag;
				data[position++] = sixthTag;
				data[position++] = eighthTag;
			}
			input.close();
			// Only the first four tags are copied to the target, along with the data and count.
			// The fifth to eighth tags stay on this reader.
			target.data = data;
			target.firstTag = firstTag;
			target.secondTag = secondTag;
			target.thirdTag = thirdTag;
			target.fourthTag = fourthTag;
			target.total = count;
			target.offset = 0;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The blocks for this method are numbered 276 + idx. The items list has a one-byte count and
	 * the extra list a two-byte little-endian count. Each entry is two bytes, and a count of zero
	 * stores null.
	 */
	public final void readBuffer(int idx,int pos,int length,Buffer target){
        try{
			GameClient.setByte(277 + idx - 1, 1);
			GameClient.reloadAll();
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(GameClient.getBytes(277 + idx - 1)));
			GameClient.setFlagBits(277 + idx - 1, 1);
			GameClient.reloadAll();
			target.count = (short) input.readUnsignedByte();
			if (target.count != 0) {
				target.items = new byte[2 * target.count];
				input.read(target.items, 0, 2 * target.count);
			}
			else {
				target.items = null;
			}
			target.extraCount = 0;
			// Two bytes 0x10 and 0x01 give extraCount 0x0110 = 272, so 544 bytes are read.
			target.extraCount |= input.readUnsignedByte();
			target.extraCount |= input.readUnsignedByte() << 8;
			if (target.extraCount != 0) {
				target.extraItems = new byte[2 * target.extraCount];
				input.read(target.extraItems, 0, 2 * target.extraCount);
			}
			else {
				target.extraItems = null;
			}
			input.close();
		}
		catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The blocks are numbered 422 + index normally and 409 + index during initialization. If setup
     * fails, getBytes is still called.
     */
    public final byte[] readEntry(int index,int pos,int base,boolean isInitialization){
		int block = !isInitialization? 422 + index: 409 + index;
		try{
			GameClient.setByte(block, 1);
			GameClient.reloadAll();
		}
		catch (Exception e) {}
		return GameClient.getBytes(block);
	}

	/**
	 * Uses the same steps as readEntry but with blocks 396 + index, or 383 + index during
	 * initialization. These are 26 and 26 below readEntry's blocks.
	 */
	public final byte[] readAltEntry(int index,int pos,int base,boolean isInitialization){
		int block = !isInitialization? 396 + index: 383 + index;
		try{
			GameClient.setByte(block, 1);
			GameClient.reloadAll();
		}
		catch (Exception e) {}
		return GameClient.getBytes(block);
	}
}
