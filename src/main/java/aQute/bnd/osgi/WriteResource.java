/*
 * Lets a resource that can only write its content into an OutputStream also be read as an
 * InputStream and measured. openInputStream runs the abstract write on a new thread that feeds a
 * pipe. size runs write once into a byte counter and caches the count.
 */
package aQute.bnd.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class WriteResource implements Resource {
	/**
	 * -1 means not yet measured; the first size() call replaces it with the counted bytes.
	 */
	volatile long	size	= -1;

	@Override
	public InputStream openInputStream() throws Exception {
		PipedInputStream pin = new PipedInputStream();
		final PipedOutputStream pout = new PipedOutputStream(pin);

		// The writer thread closes the pipe in finally, so the reader reaches end of stream even
		// when write fails; the failure is only printed.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					write(pout);
					pout.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						pout.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		};
		t.start();
		return pin;
	}

	String	extra;

	@Override
	public String getExtra() {
		return extra;
	}

	@Override
	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public long size() throws IOException, Exception {
		if (size == -1) {
			CountingOutputStream cout = new CountingOutputStream();
			write(cout);
			size = cout.size;
		}
		return size;
	}

	@Override
	public abstract long lastModified();

	@Override
	public abstract void write(OutputStream out) throws IOException, Exception;

	static class CountingOutputStream extends OutputStream {
		long	size;

		@Override
		public void write(int b) throws IOException {
			size++;
		}

		@Override
		public void write(byte[] b) throws IOException {
			size += b.length;
		}

		@Override
		public void write(byte[] b, int f, int t) throws IOException {
			// t is the length argument, so only that many bytes are counted, whatever the offset
			// f.
			size += t;
		}
	}
}
