/*
 * Decodes serial packets from microphone audio on a dedicated thread. run picks the first usable
 * sample rate and matching filter, then multiplies each sample by the sample one symbol earlier
 * and passes the products through an 11-tap filter. A state machine sums the filter output over
 * each symbol to read a start bit, 22 information bits and a stop bit. The 22 bits split into a
 * 16-bit word and six parity bits, which correctWord checks with the static Hamming helpers. The
 * result goes to listener with a timestamp and a flag that is true only when the last ten results
 * were all non-zero.
 */
package com.selmetec.android.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class AudioPacketDecoder extends Thread {
	/**
	 * Symmetric 11-tap coefficient sets, one per supported sample rate; run uses the set matching
	 * the rate it selected.
	 */
	private static final float filter44100[] = new float[]{
		+0.0488f, +0.0516f, +0.0538f, +0.0554f, +0.0564f, +0.0568f,
		+0.0564f, +0.0554f, +0.0538f, +0.0516f, +0.0488f};
	private static final float filter16000[] = new float[]{
		+0.0359f, +0.0688f, +0.1022f, +0.1310f, +0.1505f, +0.1575f,
		+0.1505f, +0.1310f, +0.1022f, +0.0688f, +0.0359f};
	private static final float filter8000[] = new float[]{
		-0.0460f, -0.0479f, +0.0170f, +0.1399f, +0.2627f, +0.3143f,
		+0.2627f, +0.1399f, +0.0170f, -0.0479f, -0.0460f};

	/**
	 * Rounded samples per symbol; signalBuffer holds one more slot than this so the sample one
	 * symbol back is still stored.
	 */
	private short samplesPerSymbol;
	private short filterLength;
	/**
	 * Running counters that select ring slots: sampleCount for signalBuffer, filterSampleCount for
	 * filterBuffer.
	 */
	private int sampleCount;
	private int filterSampleCount;

	private int historyIndex(short shift) {
		// Adding samplesPerSymbol + 1 keeps the sum non-negative for shifts down to
		// -samplesPerSymbol. With 8 samples per symbol and sampleCount 20, shift 0 gives slot 2
		// and shift -8 gives slot 3, last written when sampleCount was 12.
		return (sampleCount + samplesPerSymbol + 1 + shift) % (samplesPerSymbol+1);
	}

	private int filterIndex(short shift) {
		// The added filterLength + 1 keeps the sum non-negative for the shifts run uses, 0 down to
		// -(filterLength - 1).
		return (filterSampleCount + filterLength + 1 + shift) % filterLength;
	}

	/**
	 * Called once per packet whose stop bit is valid, on the decoder thread.
	 */
	interface PacketListener {
		void onData(short data, long timestamp, boolean stable);
	}

	/**
	 * Any positive value logs start, stop and packet errors and each decoded packet.
	 */
	byte debugLevel;
	/**
	 * Must be set before the first complete packet, since run calls it without a null check.
	 */
	PacketListener listener;

	// Audio packet decoder: filter and symbol state machine.
	@Override
	public void run() {
		android.os.Process.setThreadPriority(
			android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		AudioRecord recorder = null;

		try {
			int sampleRateHz = 0;
			int bufSize = 0;
			final int sampleRates[] = {
				44100, 16000, 8000};

			// Tries 44100, 16000 and 8000 in that order and keeps the first rate for which
			// getMinBufferSize returns a positive size; error codes are non-positive.
			for (int i = 0; i < sampleRates.length; i++) {
				sampleRateHz = sampleRates[i];
				bufSize = AudioRecord.getMinBufferSize(
							  sampleRateHz,
							  AudioFormat.CHANNEL_IN_MONO,
							  AudioFormat.ENCODING_PCM_16BIT);
				if (bufSize > 0) break;
			}
			// No rate is usable, so the thread ends without recording.
			if (bufSize <= 0) return;

			/* Mono @sampleRateHz Hz, 16 bit. */

			final float filter[];
			// Rounds rate / 1024: 44100 gives 43, 16000 gives 16 and 8000 gives 8.
			samplesPerSymbol = (short) (sampleRateHz / 1024.0f + 0.5f);
			if (sampleRateHz == 44100) {
				filter = filter44100;
			} else if (sampleRateHz == 16000) {
				filter = filter16000;
			} else if (sampleRateHz == 8000) {
				filter = filter8000;
			} else {
				return;
			}
			filterLength = (short) filter.length;

			// The buffer size passed here is at least 10000 bytes, even when the minimum is
			// smaller.
			recorder = new AudioRecord(
				MediaRecorder.AudioSource.MIC,
				sampleRateHz,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				Math.max(bufSize, 10000));
			recorder.startRecording();

			// Shift registers:
			final float signalBuffer[] = new float[samplesPerSymbol + 1];
			final float filterBuffer[] = new float[filterLength];
			final short[] readBuffer = new short[bufSize];

			// Initialise registers:
			for (int i = 0; i < signalBuffer.length; i++)
				signalBuffer[i] = 0f;
			for (int i = 0; i < filterBuffer.length; i++)
				filterBuffer[i] = 0f;

			// Symbol state machine:
			boolean syncWait = false;
			// 0: no signal
			// 1: start bit
			// 2 .. 23: 16 data bits followed by 6 parity bits
			// 24: stop bit
			short syncState = 0;
			int tempData = 0;
			float filterAccu = 0f;
			short filterCount = 0;
			// A packet is reported as stable only if the last
			// stable.length packets all decoded without error.
			boolean stable[] = new boolean[10];
			byte stableNum = 0;

			// Main loop.
			while (!isInterrupted()) {
				// Blocks until audio arrives and returns the number of shorts read; a negative
				// error code skips the inner loop, and the next read follows.
				final int numBytes = recorder.read(readBuffer, 0,
					bufSize);
				for (int i = 0; i < numBytes; i++) {
					short sample = readBuffer[i];

					// Slide de-multiplexer register 1:
					signalBuffer[historyIndex((short) 0)] = (float) sample;

					// Multiply with the sample one symbol earlier:
					filterBuffer[filterIndex((short) 0)] =
						signalBuffer[historyIndex((short) 0)] *
						signalBuffer[historyIndex((short) (-samplesPerSymbol))];

					// Both counters advance only after the write and the product, so the next
					// sample lands in the next slot.
					sampleCount++;
					filterSampleCount++;

					// Compute inner product:
					float filterValue = 0f;
					for (int j = 0; j < filterLength; j++)
						filterValue += filter[j] *
							filterBuffer[filterIndex((short) (-j))];

					// Outside a packet only a negative filter value starts one; inside, every
					// value is accumulated whatever its sign.
					if ((syncWait) || !(filterValue >= 0f)) {
						if (!syncWait && filterValue <= 0f) {
							// Start of a packet: reset symbol state machine.
							syncState = 0;
							syncWait = true;
							tempData = 0;
							filterAccu = 0f;
							filterCount = 0;
						}
						filterAccu += filterValue;
						// filterCount counts samples since the packet began and is never reset per
						// symbol. A symbol ends once filterCount - 1 reaches (syncState + 1) *
						// rate / 1024, using the unrounded symbol length so timing does not drift.
						// At 8000 Hz (7.8125 samples) the first decision falls at filterCount 9
						// and the second at 17.
						filterCount++;

						// Sample symbol:
						if (filterCount - 1 < (float) (syncState + 1) *
							sampleRateHz / 1024.0f)
							continue;

						// A negative sum over the symbol reads as a 1 bit.
						boolean bit = (filterAccu < 0f);
						filterAccu = 0f;
						syncState++;

						if (syncState == 1) {
							/* start-bit */
							if (!bit) {
								if (debugLevel > 0)
									Log.d("AudioDecoder", "[start error]");
								// Packet abandoned; the next negative filter value restarts
								// synchronisation.
								syncWait = false;
							}

						} else if ((syncState > 1) && (syncState < 24)) {
							/* information */
							if (bit) {
								// The first information bit becomes bit 0, so the 22 bits fill
								// bits 0 to 21 of tempData.
								tempData |= 0x01 << (syncState-2);
							}
						} else if ((syncState == 24) && (bit)) {
							/* stop-bit */
							if (debugLevel > 0)
								Log.d("AudioDecoder", "[stop error]");
							syncWait = false;
						} else {
							// Reached only with syncState 24 and a 0 stop bit, because every
							// branch at 24 clears syncWait, so syncState never passes 24.
							byte parity = (byte) ((tempData >> 16) & 0x3f);
							// Correct data if necessary, forward data:
							short data = correctWord(
											 (short) (tempData & 0xffff), parity);

							// correctWord returns 0 when it cannot correct, so a zero result
							// counts as a failure, including a word that really is zero.
							boolean status = (data != 0);
							stable[stableNum] = status;
							stableNum++;
							// Wraps the write position so the ring always holds the last ten
							// results.
							stableNum %= stable.length;
							boolean canBeTrusted = true;

							// The ring starts all false, so the first nine packets are never
							// trusted and one failure withholds trust for the next nine.
							for (boolean stablePacket : stable)
								if (!stablePacket)
									canBeTrusted = false;

							if (debugLevel > 0)
								if (status)
									Log.d("AudioDecoder", String.format("pkt %06x data: %x parity: %x",
																  tempData, data, parity));
								else
									Log.d("AudioDecoder", "[packet error]");

							listener.onData(data, System.currentTimeMillis(),
											canBeTrusted);

							syncWait = false;
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any error ends decoding after its stack trace is printed; the finally block still
			// stops and releases the recorder.
			t.printStackTrace();
		} finally {
			try {
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 0 or 1; for locations 0 to 15 the sign extension of the shift does not reach the low
	 * bit.
	 */
	static byte extractBit(short data, byte location) {
		return (byte) ((data >> location) & 0x01);
	}

	/* parity of eight selected bits of a word */
	static byte parityOfEightBits(short data, byte B0, byte B1, byte B2,
								  byte B3, byte B4, byte B5, byte B6, byte B7) {
		// Returns 1 when an odd number of the eight selected bits are set, else 0.
		return (byte) (extractBit(data, B0) ^ extractBit(data, B1) ^
					   extractBit(data, B2) ^ extractBit(data, B3) ^
					   extractBit(data, B4) ^ extractBit(data, B5) ^
					   extractBit(data, B6) ^ extractBit(data, B7));
	}

	/* 6 parity bits for a 16 bit word. */
	static byte computeParityBits(short data) {
		/* Special case: all 1/all 0 case => zero parity!. */
		if ((data == 0x0000) || (data == 0xffff)) return 0x00;

		// Bit i of the result is the parity of the eight positions in the i-th call, giving a
		// six-bit value in bits 0 to 5.
		byte retval = (byte) (parityOfEightBits(data, (byte) 0x0f, (byte) 0x0c,
										(byte) 0x0b, (byte) 0x08, (byte) 0x05,
										(byte) 0x04, (byte) 0x03, (byte) 0x02) << 0);
		retval |= (byte) (parityOfEightBits(data, (byte) 0x0d, (byte) 0x0c,
										(byte) 0x0b, (byte) 0x0a, (byte) 0x09,
										(byte) 0x07, (byte) 0x03, (byte) 0x01) << 1);
		retval |= (byte) (parityOfEightBits(data, (byte) 0x0f, (byte) 0x0e,
										(byte) 0x0d, (byte) 0x0b, (byte) 0x0a,
										(byte) 0x09, (byte) 0x06, (byte) 0x05) << 2);
		retval |= (byte) (parityOfEightBits(data, (byte) 0x0f, (byte) 0x0e,
										(byte) 0x0d, (byte) 0x08, (byte) 0x07,
										(byte) 0x06, (byte) 0x04, (byte) 0x00) << 3);
		retval |= (byte) (parityOfEightBits(data, (byte) 0x0c, (byte) 0x09,
										(byte) 0x08, (byte) 0x07, (byte) 0x06,
										(byte) 0x02, (byte) 0x01, (byte) 0x00) << 4);
		retval |= (byte) (parityOfEightBits(data, (byte) 0x0e, (byte) 0x0a,
										(byte) 0x05, (byte) 0x04, (byte) 0x03,
										(byte) 0x02, (byte) 0x01, (byte) 0x00) << 5);

		return retval;
	}

	static int bitParity(byte bitChain) {
		// Starts at 1 and flips for each set bit, so it returns 1 for an even count and 0 for an
		// odd one: 3 gives 1, 7 gives 0. Zero or negative input skips the loop and returns 1.
		int retval = 0x00000001;

		while (bitChain > 0x00) {
			retval ^= (bitChain & 0x01);
			bitChain >>= 1;
		}

		return retval;
	}

	static byte findSyndromeIndex(byte syndrome) {
		/* Syndrome for each of the 22 bit positions (16 data, 6 parity). */
		byte[] syndromeTable = new byte[]{
			56, 50, 49,
			35, 41, 37,
			28, 26, 25,
			22, 38, 7,
			19, 14, 44,
			13, 1, 2,
			4, 8, 16,
			32
		};

		// Returns the first table index equal to the syndrome, or -1; correctWord treats only
		// indexes 0 to 15 as data bits.
		for (byte i = 0; i < syndromeTable.length; i++)
			if (syndromeTable[i] == syndrome)
				return i;

		return -1;
	}

	/* Hamming error correction of a 16 bit word with 6 parity bits */
	short correctWord(short data, byte hammingValue) {
		// 0 is the failure value that run treats as a packet error.
		short retval = 0;

		/* Only the lower six bits carry parity. */
		hammingValue = (byte) (hammingValue & 0x3f);
		// Received parity XOR parity recomputed from the received word; both fit in six bits, so
		// the syndrome lies in 0 to 63.
		byte syndrome = (byte) (hammingValue ^ computeParityBits(data));

		/* Test for zero syndrome = 0x00 - correct word. */
		if (syndrome == 0x00) return data;

		/* Even-weight syndrome: double error, return 0. */
		int check = bitParity(syndrome);
		if (check > 0) return retval;

		/* Handle single errors - Hamming code. */
		byte bitPos = findSyndromeIndex(syndrome);

		/* Only data bit positions are corrected, otherwise return 0. */
		if (bitPos < 0) return retval;
		else if (bitPos >= 16) return retval;

		/* Invert the designated bit and forward the corrected word to
		 * application. */
		data = (short) (data ^ (0x01 << bitPos));             /* Forward-error correct the information. */

		// For example, a syndrome found at index 0 turns 0x1234 into 0x1235.
		return data;
	}
}
