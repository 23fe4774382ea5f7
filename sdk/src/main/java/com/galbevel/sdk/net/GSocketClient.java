package com.galbevel.sdk.net;

import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.io.LittleEndianDataOutputStream;
import com.galbevel.sdk.net.protocol.GServerCmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 基于SOCKET的封装网络层,实现了底层网络的连接与断开.
 * @see GWebClient
 */
public class GSocketClient {

	@Override
	public String toString() {
		return "ip="+ip+" port="+port;
	}
	/**
	 * Created in the constructor and set to null by close, so a closed instance cannot connect
	 * again.
	 */
	private Socket socket=null;
	private int readTimeout=5000;
	private int connectTimeout=5000;

	private String ip;
	private int port;

	public GSocketClient(String ip,int port){
		this.ip=ip;
		this.port=port;
		socket=new Socket();
	}

	public boolean isConnected(){
		return socket!=null && socket.isConnected();
	}

	/**
	 * Closes the little-endian wrappers, then the raw streams, then the socket; each field is
	 * nulled so a second call does nothing.
	 */
	public void close() throws IOException{

		if(dos!=null){
			dos.close();
			dos=null;
		}
		if(dis!=null){
			dis.close();
			dis=null;
		}
		if(inputStream!=null){
			inputStream.close();
			inputStream=null;
		}
		if(outputStream!=null){
			outputStream.close();
			outputStream=null;
		}

		if(socket!=null){
			socket.close();
			socket=null;
		}
	}
	/**
	 * 连接Socket服务器.
	 * @return 连接成功是true,连接失败时抛出异常
	 * @throws IOException
	 * @throws Exception
	 */
	public boolean connect() throws IOException,Exception{
		// Returns early when already connected so the streams below are not created twice.
		if(isConnected()){return true;}
		// Options are set before connect; the read timeout bounds every later blocking read on the
		// socket streams, including those through dis.
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(readTimeout);
        SocketAddress addr=new InetSocketAddress(ip,port);
        GCloudLog.d("正在连接服务器 ip:"+ip+" port:"+port);
        // Blocks up to connectTimeout milliseconds and throws on failure, so connect never returns
        // false.
        socket.connect(addr,connectTimeout);
        GCloudLog.d("连接服务器成功");
        inputStream=socket.getInputStream();
        outputStream=socket.getOutputStream();
        // sendCmd and receiveCmd go through dos and dis, so they must only be called after
        // connect.
        dos=new LittleEndianDataOutputStream(outputStream);
		dis=new LittleEndianDataInputStream(inputStream);
		return true;
	}


	InputStream inputStream=null;
	OutputStream outputStream=null;
	LittleEndianDataOutputStream dos=null;
	LittleEndianDataInputStream dis=null;
	/**
	 * 设置连接超时.
	 * @param timeoutMillis 连接超时时间
	 */
	public void setConnectTimeout(int timeoutMillis){
		// Only read by connect, so a change takes effect on the next connect call.
		connectTimeout=timeoutMillis;
	}
	/**
	 * 设置数据读取超时
	 * @param timeoutMillis 数据读取超时时间
	 */
	public void setReadTimeout(int timeoutMillis){
		// Applied to the socket in connect, not to a socket that is already connected.
		readTimeout=timeoutMillis;
	}
	/**
	 * 发送一个Socket命令I/O流.
	 * @param cmd 发送的命令
	 * @return 成功true,失败false
	 * @throws IOException
	 */
	public boolean sendCmd(GServerCmd cmd) throws IOException{
		return cmd.write(dos);
	}
	/**
	 * 接收一个Socket命令I/O流.
	 * @param cmd 接收的命令
	 * @return 成功true,失败false
	 * @throws IOException
	 */
	public boolean receiveCmd(GServerCmd cmd) throws IOException{
		return cmd.read(dis);
	}
	/**
	 * 接收Socket数据I/O流.
	 * @param buf 接收的I/O流
	 * @return 返回I/O流长度
	 * @throws IOException
	 */
	public int read(byte[] buf) throws IOException{
		return read(buf,0,buf.length);
	}
	/**
	 * 接收Socket数据I/O流.
	 * @param buf 接收的I/O流
	 * @param byteOffset 读取的数据所在buf的开始位置
	 * @param byteCount 读取I/O流的长度.
	 * @return 返回I/O流长度
	 * @throws IOException
	 */
	public int read(byte[] buf,int byteOffset,int byteCount) throws IOException{
		// May return fewer bytes than asked, or -1 at end of stream.
		return inputStream.read(buf,byteOffset,byteCount);
	}
	/**
	 * 发送Socket数据I/O流.
	 * @param buf 发送的I/O流
	 * @throws IOException
	 */
	public void write(byte[] buf) throws IOException{
		write(buf,0,buf.length);
	}
	/**
	 * 发送Socket数据I/O流.
	 * @param buf 发送的I/O流
	 * @param offset 读取的数据所在buf的开始位置
	 * @param count 读取I/O流的长度.
	 * @throws IOException
	 */
	public void write(byte[] buf,int offset,int count) throws IOException{
		// Flushes after every write so each buffer is sent at once.
		outputStream.write(buf,offset,count);
		outputStream.flush();
	}
}
