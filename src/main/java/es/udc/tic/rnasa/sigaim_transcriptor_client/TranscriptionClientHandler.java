package es.udc.tic.rnasa.sigaim_transcriptor_client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultFileRegion;
import io.netty.util.ReferenceCountUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Closing of the file opened in sendFile is left to the file region once it has been written.
 */
@SuppressWarnings("resource")
public class TranscriptionClientHandler extends ChannelInboundHandlerAdapter {

	private Path fileToSend;
	private Path receivedFile;
	/**
	 * Size announced by the server for the incoming transcription; -1 means none announced yet.
	 */
	private long receivedFileSize = -1;
	/**
	 * True while the next read begins a new reply carrying an 8-byte size prefix.
	 */
	private boolean firstRead = true;
	private ChannelHandlerContext context;

	private TranscriptionClientApiImpl transcriptionClient;

	@SuppressWarnings("unused")
	private TranscriptionClientHandler() {
		super();
	}

	public TranscriptionClientHandler(TranscriptionClientApiImpl transcriptionClient) {
		this();
		this.transcriptionClient = transcriptionClient;
	}

	// The context is kept as the handler joins the pipeline, before connect returns, since
	// channelActive comes only after connect's caller may already be sending.
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		this.context = ctx;
	}

	public void sendFile(Path file) {
		// Resets receive state so a reply to a previous file cannot be counted towards this one; a
		// reply still being received keeps its state until it is complete.
		this.fileToSend = file.toAbsolutePath().normalize();
		if (this.firstRead) {
			this.receivedFile = null;
			this.receivedFileSize = -1;
		}
		long fileSize = -1;
		RandomAccessFile raf = null;
		
	    try {
	      raf = new RandomAccessFile(this.fileToSend.toFile(), "r");
	      fileSize = raf.length();                                                                                                                                                             
	    } catch (Exception e) {
	      System.out.println("ERR: " + e.getClass().getSimpleName() + ": " + e.getMessage() + '\n');
	    }
	    finally {
	      // The file is kept open only when its length was read, since the file region below needs
	      // its channel.
	      if (fileSize < 0) {
	        if (raf != null) {
	          try {
	            raf.close();
	          } catch (IOException e) {
	            System.out.println("ERR: " + e.getClass().getSimpleName() + ": " + e.getMessage() + '\n');
	          } 
	        }
	      }
	    }

	    // nothing can be sent if the file could not be opened
	    if (raf == null || fileSize < 0) {
	      return;
	    }
	    
	    // Wire format: an 8-byte length, then the raw bytes; a 1000-byte file goes out as 1008
	    // bytes.
	    this.context.writeAndFlush(Unpooled.copyLong(fileSize));

		// context is set only once the handler is in a channel's pipeline, so sending before
		// connecting fails here.
		this.context.writeAndFlush(new DefaultFileRegion(raf.getChannel(), 0, fileSize));
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		ByteBuf in = (ByteBuf) msg;
		if (this.firstRead) {
			// the first message starts with the size of the file to receive
			this.receivedFileSize = in.readLong();
			this.firstRead = false;
			try {
				this.receivedFile = Files.createTempFile("client_", ".txt");
				this.receivedFile.toFile().deleteOnExit();
			} catch (IOException e1) {
				System.err.println("There was an error creating the temporary file for received data:");
				e1.printStackTrace();
				ReferenceCountUtil.release(in);
				return;
			}
		}

		long currentFileSize = -1;
		try {
			currentFileSize = Files.size(this.receivedFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Data beyond the announced size is not written; this keeps the file from growing past
		// that size.
		if (currentFileSize < this.receivedFileSize) {
			try (FileOutputStream outputStream = new FileOutputStream(this.receivedFile.toFile(), true);) {
				in.readBytes(outputStream, (int) Math.min(in.readableBytes(), this.receivedFileSize - currentFileSize));
			} catch (IOException e) {
				System.err.println("Error writing received data to file: ");
				e.printStackTrace();
			}
		}

		currentFileSize = -1;
		try {
			currentFileSize = Files.size(this.receivedFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Once the file reaches the announced size the next read is treated as a new reply, and
		// observers get the finished file's path.
		if (currentFileSize == this.receivedFileSize) {
			this.firstRead = true;
			// notify observers
			this.transcriptionClient.setChanged();
			this.transcriptionClient.notifyObservers(this.receivedFile);
		}
		// Bytes left after a finished reply begin the next one; the buffer is released once it
		// has been read.
		if (this.firstRead && in.isReadable()) {
			channelRead(ctx, in);
		} else {
			ReferenceCountUtil.release(in); // Manually release the ByteBuf
		}
	} // end method channelRead(ChannelHandlerContext ctx, Object msg)

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		System.out.println("Handler exception:");
		cause.printStackTrace();
	}

} // end class
