package com.valbelia.http;

import android.util.Log;

import com.valbelia.MyETCoreConductor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

public class MyETHTTPServer {
	private String logTag = "MyETHTTPServer";

	private ServerSocketChannel serverChannel;
	private Selector socketSelector;

	private ServerSocket listenSocket = null;
    /**
     * Port 0 lets the system pick a free port; getCurrentPort reports the one it chose.
     */
    int START_PORT = 0;
    int MAX_TESTSOCKET = 100;
    MyETCoreConductor.CoreEventObserver callback;
    Boolean running = false;
    Boolean worker_threading = false;
    /**
     * With the default flags each connection gets its own thread. worker_threading queues
     * connections on one worker thread instead, and turning both flags off serves them on the
     * selector thread.
     */
    Boolean multiple_threading = true;
    /**
     * Keeps the CreatedHTTPSERVER event to a single firing, even if start runs the loop again.
     */
    Boolean hasStarted = false;
    WorkerThreadHandle worker = null;
    Thread main_thread = null;
	private ConnectionReuseStrategy reuseStrategy;
	private HttpRequestHandlerRegistry handlerRegistry;
	private BasicHttpProcessor myETHttpProcessor;
	private HttpParams serverPara;
	private HttpService httpService;
	MyETHTTPRequestHandler requestHandler;
	
	public class ConnectionHandler implements Runnable {
	
		DefaultHttpServerConnection connection;
		HttpResponse response;

		/**
		 * Binds the accepted socket to HttpCore with the server parameters, including the 60 s
		 * read timeout.
		 */
		public ConnectionHandler(SocketChannel socketChannel) throws IOException {
			connection = new DefaultHttpServerConnection();
			connection.bind(socketChannel.socket(), serverPara);
		}

		@Override
		public void run() {
			BasicHttpContext context = new BasicHttpContext(null);
			try {
				if (connection.isOpen() && !Thread.interrupted()) {
					// Only one request is handled per connection; afterwards the connection is
					// shut down, whatever the reuse strategy decided.
					httpService.handleRequest(connection, context);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} 
			try {
				if (connection.isOpen()) {
					connection.shutdown();
				}
				connection = null;
			} catch (IOException e) {
			}
		}

	}
	
	
	public class WorkerThreadHandle implements Runnable {
		Queue<ConnectionHandler> queue;
		Boolean running=false;
		public WorkerThreadHandle()throws IOException {
			queue = new LinkedList<ConnectionHandler>();
		}
		public Boolean pushWork(ConnectionHandler c){
			Boolean ret = queue.offer(c);
			// Wakes the worker if it is waiting on an empty queue.
			synchronized(this){notifyAll();}
			return ret;
		}
		public void stop(){
			// Wakes a waiting worker; its loop then ends at the next check of running.
			synchronized(this){notify();}
			running=false;
		}
		@Override
		public void run() {
			running=true;
			while (running) {
				// poll returns null on an empty queue, so a wake-up with nothing queued just goes
				// back to waiting.
				ConnectionHandler c = queue.poll();
				if (c != null)
					c.run();
				try {
					// Checks for an empty queue under the same monitor that pushWork notifies on,
					// so the worker doesn't sleep past work that is already queued.
					synchronized(this) { if (queue.isEmpty()) wait(); }
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public MyETHTTPServer(){
		reuseStrategy = new DefaultConnectionReuseStrategy();
		handlerRegistry = new HttpRequestHandlerRegistry();
		myETHttpProcessor = new BasicHttpProcessor();
		serverPara = createMyETServerHttpParams();

		httpService = new HttpService(myETHttpProcessor,
				                      reuseStrategy,
				                      new DefaultHttpResponseFactory());
		httpService.setParams(serverPara);
		httpService.setHandlerResolver(handlerRegistry);
		requestHandler = new MyETHTTPRequestHandler();
		// The "*" pattern sends every request path to the same handler.
		handlerRegistry.register("*", requestHandler);
	}

	public Boolean setup(MyETCoreConductor.CoreEventObserver cb){
		this.callback = cb;
		// Passing the observer down lets the handler forward parsed commands to it.
		if(requestHandler!=null) requestHandler.setCoreEventObserver(cb);
		/*1. create socket, bind, listen*/
		try {
			SocketInitialization();
		} catch (IOException e) {
			Log.e(logTag, "Fail to initialization socket, stop.");
			// A null listening socket makes getCurrentPort return -1 and makes the loop thread
			// return at once.
			listenSocket = null;
			return false;
		}
		return true;
	}
	
	public int getCurrentPort(){
		return listenSocket!=null?listenSocket.getLocalPort():-1;
	}
	
	public void start() {
		Log.i("MyETHTTPServer", "start");
		// A second start while the loop thread is alive does nothing.
		if(main_thread!=null&&main_thread.isAlive()) return; // the running loop keeps serving
		main_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("MyETHTTPServer", "run");
				/*s0. check listening-socket*/
				if (listenSocket == null) return;
				
				/*s1. notify the observer once that the server was created*/
				if(!hasStarted){
					hasStarted=true;
					callback.onEvent("CreatedHTTPSERVER");
					Log.i("MyETHTTPServer", "CreatedHTTPServer");
				}
				
				/*s2. enter main-loop*/
				running = true;
				while (running) {
					try {
						// Blocks until a connection is waiting or close calls wakeup.
						socketSelector.select();
						Set<SelectionKey> keys = socketSelector.selectedKeys();
						Iterator<SelectionKey> iterator = keys.iterator();
						for (int i = 0; i < keys.size(); i++) {
							SelectionKey key = iterator.next();
							// Removing the key from the selected set keeps it from being handled
							// again after the next select.
							iterator.remove();
							if (key.isAcceptable()) {
								SocketChannel socketChannel = serverChannel.accept();

								/*s3. hand over to request-handler*/
								serveConnection(socketChannel);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Repeats the shutdown from inside the loop thread; closing an already closed
				// channel has no further effect.
				close();
			}
		});
		main_thread.start();
	}

	public void close(){
		// The loop reads running only after select returns, which is why the selector is woken
		// below.
		running=false;
			try {
				// setup never ran when the permissions were refused
				if (serverChannel != null)
					serverChannel.close();
				if (socketSelector != null)
					socketSelector.wakeup(); // lets the loop see running is false
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	}
		

	private void serveConnection(SocketChannel socketChannel) throws IOException {

		ConnectionHandler c = new ConnectionHandler(socketChannel);
		if(worker_threading){
			if(worker==null){
				// The worker thread is created on the first connection, and later connections join
				// its queue.
				worker=new WorkerThreadHandle();
				worker.pushWork(c);
				new Thread(worker).start();
			}else{
				worker.pushWork(c);
			}
		}else{
			if(multiple_threading)
				new Thread(c).start();
			else
				c.run();
		}
	}

	private HttpParams createMyETServerHttpParams() {
		HttpParams params = new BasicHttpParams();
		// Sets a 60 s socket read timeout, 8 KB buffers, no stale-connection check, Nagle off for
		// small replies, and this Server header value.
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "MyETAndroidHTTPServer/1.1");
		return params;
	}

	private void SocketInitialization() throws IOException {
		// Binding to loopback means only processes on the device can connect.
		InetSocketAddress isa = new InetSocketAddress("127.0.0.1", START_PORT);
		serverChannel = ServerSocketChannel.open();
		listenSocket = serverChannel.socket();
		listenSocket.bind(isa);
		Log.i(logTag, "Open socket success " + listenSocket.getInetAddress() + " "+ listenSocket.getLocalPort());
		// The channel must be in non-blocking mode before it can be registered with a selector.
		serverChannel.configureBlocking(false);
		listenSocket.setReuseAddress(true);
		socketSelector = Selector.open();
		serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
	}
}
