package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.StreamHelp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Provides encoding and parsing of Transactions, compressed with
 * deflate and serialized through {@link Streamer}.
 */
public final class TransactionIOHelper {

	/**
	 * Do not allow instantiation of this class.
	 */
	private TransactionIOHelper() {
		// preventing instantiation
	}

	/**
	 * Parses input for a Transaction. The input holds the buffer length
	 * followed by the compressed Transaction.
	 * 
	 * @param din
	 *            input containing a Transaction.
	 * @return a Transaction object or null.
	 * @throws IOException
	 *             if other IO exceptions occur.
	 */
	static final Transaction readTransaction(DataInput din) throws IOException {
		return readTransaction(din, createTransactionBuffer(din));
	}

	/**
	 * Reads and returns the buffer length from the {@link DataInput}.
	 * 
	 * @param din
	 *            DataInput to use in deriving buffer lengths.
	 * @return calculated buffer size.
	 * @throws IOException
	 *             if IO errors occur.
	 */
	static int readTransactionBufferSize(DataInput din) throws IOException {
		return din.readInt();
	}

	/**
	 * Creates a buffer sized by the length read from the input.
	 * 
	 * @param din
	 *            input containing a Transaction.
	 * @return buffer to use in the parsing operation.
	 * @throws IOException
	 *             if an error occurs reading the buffer length.
	 */
	static byte[] createTransactionBuffer(DataInput din) throws IOException {
		return createTransactionBuffer(readTransactionBufferSize(din));
	}

	/**
	 * Creates a buffer of the given size.
	 * 
	 * @param transactionBufferSize
	 *            length of the Transaction.
	 * @return buffer to use in the parsing operation.
	 */
	static byte[] createTransactionBuffer(int transactionBufferSize) {
		return new byte[transactionBufferSize];
	}

	/**
	 * Parses input for a Transaction. The buffer is first filled with the
	 * recorded Transaction, then inflated and deserialized.
	 * 
	 * @param din
	 *            input containing a Transaction.
	 * @param tranBuffer
	 *            buffer to use in the parsing operation.
	 * @return a Transaction object or null.
	 * @throws IOException
	 *             if an error occurs in processing the buffer.
	 */
	static Transaction readTransaction(DataInput din, byte[] tranBuffer) throws IOException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(tranBuffer);
				InflaterInputStream iis = new InflaterInputStream(bais)) {
			din.readFully(tranBuffer);
			return (Transaction) Streamer.fromXML(iis);
		} catch (Exception ex) {
			IOException nex = new IOException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionIOHelper.str.0"));
			nex.initCause(ex);
			throw nex;
		}
	}

	/**
	 * Performs Transaction compression.
	 * 
	 * @param transaction
	 *            the Transaction to compress into a {@code byte[]}.
	 * @return compressed transaction representation in a {@code byte[]}.
	 * @throws IOException
	 *             if IO errors occur.
	 */
	public static final byte[] compressTransaction(Transaction transaction) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		try {
			Streamer.toXML(transaction, dos);
		} finally {
			StreamHelp.close(dos);
		}

		return baos.toByteArray();
	}

	/**
	 * Performs Transaction decompression.
	 * 
	 * @param transactionBytes
	 *            the {@code byte[]} containing the compressed Transaction data.
	 * @return decompressed Transaction.
	 * @throws IOException
	 *             if IO decompression errors occur.
	 */
	public static final Transaction decompressTransaction(byte[] transactionBytes) throws IOException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(transactionBytes);
				InflaterInputStream iis = new InflaterInputStream(bais)) {
			return (Transaction) Streamer.fromXML(iis);
		} catch (Exception ex) {
			IOException nex = new IOException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionIOHelper.str.0"));
			nex.initCause(ex);
			throw nex;
		}
	}
}
