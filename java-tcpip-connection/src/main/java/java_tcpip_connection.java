/*
 * Keeps one TCP connection to a configured host and port, reconnecting after failures, and relays
 * text between the page's JavaScript and that socket; main can also drive it from the command
 * line. start() runs run() on a new thread, which waits until an address is set, connects a
 * blocking SocketChannel, then switches it to non-blocking and watches it with the read end of a
 * Pipe on one Selector. send_message writes into the pipe's sink from the caller's thread, and the
 * selector thread forwards those bytes to the socket; socket data goes to the page function
 * socket_receive. The public methods set shared boolean flags that the loop checks on each pass;
 * select waits at most 5 seconds, so a change takes effect within about that time. run() must open
 * the pipe before send_message is used.
 */
import java.applet.Applet;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Set;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public  class java_tcpip_connection extends Applet
{

	int connect_attempts =0;
			
	/**
	 * An empty address or a port of 0 means not configured, and run() idles in one-second sleeps
	 * until both are set.
	 */
	private String ip_addr_str= "";
	private int port=0;
	/**
	 * Makes the selector loop close the current socket and return to the reconnect loop; the loop
	 * clears it again after closing.
	 */
	private boolean disconnect=false;
	/**
	 * Ends both the connection loop and the selector loop, so run() returns.
	 */
	private boolean terminate=false;
	private boolean connected=false;
	private boolean heartBeat=true;
	private boolean lossOfComm =true;
   	/**
   	 * A new selector is opened for each connection and closed when that connection's selector loop
   	 * ends.
   	 */
   	private Selector selector;
   	/**
   	 * Opened once per run() and reused across reconnects; its sink is written by send_message and
   	 * its source is read by the selector thread.
   	 */
   	private Pipe pipe;
	/**
	 * Null when running from main or when getWindow fails, so each JavaScript call is guarded.
	 */
	private JSObject browser=null;

   
  public void init()
  {
	  try
	  {
		  // The page's window object lets run() call JavaScript functions such as applet_is_alive
		  // and socket_receive.
		  browser = JSObject.getWindow(this);
	  }
	  catch(JSException e)
	  { log_msg("JSObject browser failed"+e.toString());
	  }	
  }	
	
  public void start()
  {
	  // Flags are reset so a restart after stop() does not end at once; run() resets them again.
	  disconnect=false;
	  terminate=false;
	  connected=false;
	  
  	  log_msg("Start dnf_tcpip_applet");
  	  // A separate thread keeps start() from blocking; any Throwable from run() is caught here and
  	  // logged.
  	  new Thread(() -> {
  	  try
  	  { run();
  	  }
  	  catch(Throwable e)
  	  { log_msg("dnf_tcpip_applet failed. "+e.toString());
  	  }  	  	  
  	  }).start();
  }
  
  public void stop()
  {  disconnect=true;
     // The thread exits only after its current sleep or select wait, which can last up to 5
     // seconds.
     terminate=true;
  	 log_msg("Stop dnf_tcpip_applet");
  }

  public void destroy()
  {  disconnect=true;
     terminate=true;
 	 log_msg("Destroy dnf_tcpip_applet");
  }
  
  //--------------------------------------------------------------------------
  // Terminate connection called by Javascript
  //--------------------------------------------------------------------------  
  
  public void terminate_connection()
  {  disconnect=true; 
     // With the address cleared, the reconnect loop idles after the disconnect until
     // set_ipAddr_port is called again.
     ip_addr_str="";
     port=0;
     log_msg("Terminate dnf tcpip connection");
  }

  //--------------------------------------------------------------------------
  // Terminate the applet, cause thread to drop out of program loop
  //--------------------------------------------------------------------------
 
  public void terminate_applet()
  {  disconnect=true; 
     terminate=true;
     log_msg("Terminate dnf_tcpip_applet");
  }

   
  //--------------------------------------------------------------------------
  // Configure the IP Address and Port Number
  //--------------------------------------------------------------------------

  public void set_ipAddr_port(String ip_addr_str, String port_str)
   {  
	  log_msg("Set IP: "+ip_addr_str+"  Set Port: "+port_str);
      this.ip_addr_str=ip_addr_str;
      // The port is parsed as a decimal int, and a non-numeric string throws NumberFormatException
      // to the caller.
      port=Integer.parseInt(port_str);
   }
 
  
  //--------------------------------------------------------------------------
  // Send data over a pipe to the main thread in the middle of a Selector
  //--------------------------------------------------------------------------
   
  public void send_message(String message)
   {
     // The UTF-8 bytes of a message must fit in 512 bytes, or put throws BufferOverflowException.
     ByteBuffer buf = ByteBuffer.allocate(512);
     // pipe stays null until run() opens it, so this needs run() to have started.
     Pipe.SinkChannel sc = pipe.sink();

 	 log_msg(" Send message: "+message);

 	 buf.clear();
     buf.put(message.getBytes(Charset.forName("UTF-8")));
	 buf.flip();

  	  // The sink is not set to non-blocking, so each write waits for room; the loop goes on until
  	  // every byte is in the pipe.
  	  while(buf.hasRemaining())
   	  {  try
   	     { sc.write(buf);  
   	     }
	  	 catch (IOException e)
  	     { log_msg("Pipe Write failed. "+e.toString());
  	     }
   	  }
   }
  
  //--------------------------------------------------------------------------
  // Output a log message
  //--------------------------------------------------------------------------
   
  private void log_msg(String msg)
   { java.util.Date date= new java.util.Date();
	 System.out.println(date.toString()+":  "+msg);
   }    

  //--------------------------------------------------------------------------
  // Return the connection Status
  //--------------------------------------------------------------------------
   
  public boolean is_connected()
   { return connected;
   }

  //--------------------------------------------------------------------------
  // Heartbeat on or off
  //--------------------------------------------------------------------------
   
  public void heartbeat_on()
   { heartBeat=true;
   }

  public void heartbeat_off()
   { heartBeat=false;
   }

   
  //--------------------------------------------------------------------------
  // Loss of Communication timer
  //--------------------------------------------------------------------------
  
  public void lossOfComm_on()
   { lossOfComm=true;
   } 

   public void lossOfComm_off()
   { lossOfComm=false;
   } 
   
  //--------------------------------------------------------------------------
  // Main() Called from Command Line
  //--------------------------------------------------------------------------
  
  public static void main(String[] args) throws IOException 
  {  java_tcpip_connection  dnf_obj = new java_tcpip_connection();
    String ip;
    String port_str;
  	  		  	
  	// Exactly two arguments are needed: the address, then the port.
  	if(args.length != 2)
  	throw new IllegalArgumentException("Parameter(s): IP Address, Port");
	   
	ip = args[0];
	port_str = args[1];
	  		  	
	  if(ip.isEmpty())
	    throw new IllegalArgumentException("Empty IP Address");

	  if(port_str.isEmpty())
	    throw new IllegalArgumentException("Empty Port Number");
	  		  	
	  System.out.println("IP= "+ip+"  Port= "+port_str);
	  		  	
	  // matches uses a regular expression on the whole string, where each dot matches any
	  // character.
	  if(ip.matches("0.0.0.0"))
	    throw new IllegalArgumentException("0.0.0.0 not valid IP");
	 
	  if(port_str.matches("0"))
	    throw new IllegalArgumentException("0 is not valid Port Number");
	 
	  dnf_obj.set_ipAddr_port(ip,port_str);				
	  // Runs on the calling thread with browser null, so no JavaScript calls are made.
	  dnf_obj.run();
   }
 
      
  //--------------------------------------------------------------------------
  // Run tcp/ip process
  //--------------------------------------------------------------------------

  public void run() throws IOException 
  { SocketChannel thread_client= null;
    int k,n;
    int connected_counter=0;
    int message_counter=0;
    int connection_counter=0;
    int heartbeat_counter=0;
    int lostComm_counter=0;
    int retry_counter=0;
    int connect_tries=0;
    int tx_bytes=0;
    int disconnect_counter=0;
   
    // Heap-backed, so array() can be used below to decode received and forwarded bytes; txBuf is
    // used only for heartbeats.
    ByteBuffer rxBuf = ByteBuffer.wrap(new byte[1024]);    
    ByteBuffer txBuf =  ByteBuffer.allocateDirect(1024);    
 
  	long last_time_ns=0;
  	long current_time_ns=0;
    byte data_in[] =  new byte[1024];
    Object result[] = new Object[1];
    String javascript_fcn="";
    byte rx_data[] = new byte[256];    
    int rx_count=0;;
    
    
    // Tells the page that the connection thread has started.
    if(browser!=null)
      browser.call("applet_is_alive", null );
 
    connected=false;
    terminate=false;
    disconnect=false;
	  
	log_msg("dnf_tcpip_applet V1.0 is running");
	 
  	try
    { pipe = Pipe.open();
	} 
	catch (IOException e) 
	{	log_msg("Pipe Open failed: "+e.toString()+".  Aborting."); 
	 	return;
	}
	 
    Pipe.SourceChannel sourceChannel = pipe.source();
    // A channel must be non-blocking before it can be registered with a Selector, or register
    // throws IllegalBlockingModeException.
    sourceChannel.configureBlocking(false);
         
    //-------------------------------------------------------------
  	// Create Socket
  	//--------------------------------------------------------------  	
  
    while (!terminate) 
  	{		  
          if((ip_addr_str.length()==0)||(port==0)||(ip_addr_str.matches("0.0.0.0")==true))
  	  	  { //Connect data not configured, wait 1 second then check again     		 
   		    	try
    			   { Thread.sleep(1000);
    		     }
    	      catch (InterruptedException exception)
    			{   Thread.currentThread().interrupt();		
    			}
   	    
   	    	continue;
   	      }
  	  	 
  	  	try
  	  	{ connection_counter++;			  
  	  	  log_msg("Open socket. Attempt:"+connection_counter);
  		  thread_client = SocketChannel.open();
  		  // Reset on success, so the logged attempt number counts only consecutive failures.
  		  connection_counter=0;
  	    }
  	  	catch(IOException e)
  	  	{ log_msg("Open socket failed.  Try again after 3 second delay");
  		  
  		  try 
  		  { Thread.sleep(3000);
  		  } 	
  		  catch (InterruptedException exception) 
  		  {  Thread.currentThread().interrupt();
  		  }
  		  continue;
  	    }

  	  	try
  		{ thread_client.configureBlocking(true);
  		}
  	  	catch (IOException e)
  		{ log_msg("Error configuring blocking socket. Aborting");  
  		  break;  
  		}
  		  
  	//---------------------------------------------------------------
  	//  Connect Socket
  	//---------------------------------------------------------------
  	
  		connect_tries++;
  		log_msg("Connection attempt: "+connect_tries);
  		 
  		InetSocketAddress addr = new InetSocketAddress(ip_addr_str,port);
  	        
  		boolean connect_done=false;
  		// On failure the channel is closed, the thread waits 5 seconds, and the next pass opens a
  		// fresh channel.
  		try 
  		{	connect_done = thread_client.connect(addr);
  	    } 
  		catch (Throwable e) 
  		{ log_msg("Connect failed. "+e.toString());
   			  
  			try 
  			{ thread_client.close();
  		    } 
  			catch (IOException ex) 
  			{ log_msg("Error closing socket. Aborting"); 
  			  break;
  			}
  			
  			try 
  		    { Thread.sleep(5000);
  		    } 	
  			catch (InterruptedException exception) 
  			{ Thread.currentThread().interrupt();
  		    }
  			continue;
  		}
 
  		connect_tries=0;
  		
  		// Polls finishConnect every 5 seconds; its exceptions are ignored, so polling goes on
  		// until it returns true or terminate is set.
  		if(!connect_done) // Pending connection
  		{	log_msg("Finish Connect");
  			
  			int pending_count=0;
  			  		
  			while(!terminate) 
  			{ 
  				pending_count++;

  				try 
  			    { Thread.sleep(5000);
  				} 	
  				catch (InterruptedException exception) 
  				{   Thread.currentThread().interrupt();		
  				}
  		   
  				try 
  				{ connect_done = thread_client.finishConnect();  // Returns true if connection done
  				} 
  				catch (IOException e) 
  				{ }  
  				
  				if(connect_done==true) break;
  			  
  				log_msg("finishConnect failed.  Attempt: "+pending_count);
  		     }    // Continue to loop until terminate or connected
  			
  		} // End if pending connection
  		
  		log_msg("Connected !!");
  		connected=true;
 
  	//-------------------------------------------------------------------------
  	//  Change to non-blocking
  	//------------------------------------------------------------------------
  		try 
  		{  thread_client.configureBlocking(false);
  		   // The selector needs the channel non-blocking; TCP_NODELAY sends short messages and
  		   // heartbeats without Nagle buffering.
  		   thread_client.setOption(StandardSocketOptions.TCP_NODELAY, true);
  		} 
  		catch (IOException e) 
  		{ log_msg("Error configuring socket. Aborting");    		   
  		  break;
  		}
   
		log_msg("Change socket to non-blocking, enable keep-alive & no delay.");
  		
  	    boolean do_socket_close=false;
   	    
  	//--------------------------------------------------
  	// Open selector
  	//--------------------------------------------------
  		
  		try 
  		{
           selector = Selector.open();
        } 
  		catch (IOException e) 
  		{    log_msg("Select Open failed. Aborting"); 
  		     break; 
  	    }
 
  	//---------------------------------------------
  	//  Register socket with select
  	//---------------------------------------------
  		
  		try 
  		{ thread_client.register(selector, SelectionKey.OP_READ);
  	    }
  		catch (IOException e) 
  		{    log_msg("Selector registration failed. Aborting"); 
               break; 
  		}  
 
  	    // keyF is kept so the key loop can tell pipe data from socket data.
  	    SelectionKey keyF = sourceChannel.register(selector,SelectionKey.OP_READ); 

  	    //--------------------------------------------------------
  		// Selector Loop
  		//--------------------------------------------------------
  		
  		long rx_timer_ns = System.nanoTime();
  		long heartbeat_timer_ns=System.nanoTime();
  		while (!terminate)
  		{
  		  // Handled at the top of each pass; the break leads to closing the selector and then to a
  		  // reconnect unless terminate or a cleared address stops it.
  		  if(disconnect)
  		  {
  			 try 
  			 { thread_client.close();
  			 } 
  			 catch (IOException e)
  			 { log_msg("Socket close failed. Aborting");   		   
  		       terminate=true;
  		       break;
  			 }
  			 
  			 connected=false;
  			 disconnect=false;
  			 break;  			 
  		  }
 
  		  try 
  		  { n = selector.select(5000);  // Waits at most 5 seconds (5000ms)
    	 	
  		  } 
  		  catch (IOException e) 
  		  { log_msg("Select failed. Aborting");
  			terminate=true;
  			break;	 
  		  }
    
  		  if (n > 0) 
  		  { // Received data

  		    log_msg("Selector- Received data.");
         
  		    // Selected keys stay in this set until cleared after the loop, or they would be
  		    // handled again on the next select.
  		    Set<SelectionKey> keys = selector.selectedKeys();
  		    for (SelectionKey key : keys) 
  		    { if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) 
  		      { 
  		    	if (key==keyF)   // Data came from pipe channel
  		    	{
  		    	  log_msg("Received data from pipe");
 
  		    	  try 
  		    	  { rxBuf.clear();
			          // Up to 1024 bytes are read, so several queued messages can arrive joined in
			          // one read.
			          k = sourceChannel.read(rxBuf);
					  if (k < 0)  
       		   	      {  log_msg("Pipe read error");  
		               }
 				     
					  if (k > 0) 
					  { rxBuf.flip();
					  
					    try
				        { tx_bytes = thread_client.write(rxBuf);
				        } 
					    catch (IOException ex) 
					    { log_msg("Transmit message failed. Bytes= "+tx_bytes); 
  		    		      // This break leaves only the key loop, not the selector loop.
  		    		      break;
					    }
			    
					    rxBuf.position(0);
					    String pipe_string = new String(rxBuf.array(),0,tx_bytes,Charset.forName("UTF-8"));
					    log_msg("Received from pipe= "+pipe_string);
					   
					  }
		
				 } 
			     catch (IOException e) 
				 { log_msg("Pipe Read failed.");
				 
				 }		    		   
		       }    
 		       else   // Data came from tcp/ip
		       { 
 		         try 
  		    	 { rxBuf.clear();
		           k = thread_client.read(rxBuf);
  		         
		           log_msg("rx_count= "+k);
		           
		           // -1 means the peer closed the stream; do_socket_close makes the loop reconnect
		           // after the keys are handled.
		           if (k < 0)  
		          	{ do_socket_close=true; 
		          	  thread_client.close();
		          	  connected=false;
		          	} 
		          
		           if (k > 0)		
		           {	      	     	   
  		    	     // Any received bytes restart the loss-of-communication timer.
  		    	     rx_timer_ns = System.nanoTime();
		          	 rxBuf.flip();
 		 
  		    	     // A TCP read has no message boundaries, so the string passed to
  		    	     // socket_receive can hold part of a message or several messages.
  		    	     String socket_string = new String(rxBuf.array(),0,rxBuf.remaining(),Charset.forName("UTF-8"));
			         log_msg("Received data from socket: "+socket_string);
			         
			         if(browser!=null)
			           browser.call("socket_receive", socket_string );			  
			         
		   		   }
			  
			   
  		    	 }
		    	 catch (IOException e) 
		    	 { do_socket_close=true; 
  		    	   log_msg("Read failed. Closing socket");
		          	
  		    	   // Cancelling the key stops the selector from reporting the failed channel
  		    	   // again.
  		    	   key.cancel();
					
				   try 
				   { thread_client.close();
				   } 
				   catch (IOException ex) 
				   { log_msg("Error closing SocketChannel: " + ex); 
                   }
			
			       connected=false;
			       log_msg("Closed SocketChannel: " + thread_client);
   		       }
		      
  			 }
  		   }

  		  }  // END for each element in key set
  		     
 
  	     keys.clear();  // Clear the set once we're done
  	     // Leaves the selector loop so the connection loop opens a new socket.
  	     if(do_socket_close==true) break;  // Had error, re-connect
  	     
  		}

  	//---------------------------------------------------------
  	// Check for loss of communication  
  	//---------------------------------------------------------
  		
		if(lossOfComm ==true)
		{   if((System.nanoTime()-rx_timer_ns) > 15000000000L) // Loss of comm after 15 seconds
		    {  lostComm_counter++;                           
		 	   log_msg("Loss of communication for 15 seconds, close connection. Lost Connections= "+lostComm_counter);
		 	   connected=false;  
		  
		 	   try 
		  	   { thread_client.close();
		  	     // The break leads to closing the selector and then to a reconnect.
		  	     break;
		  	   } 
		  	   catch (IOException e) 
		  	   { log_msg("Socket close failed. Aborting");   		   
		         terminate=true;
		         break;
		  	   }
				
		    }
		}
		 
	//---------------------------------------------------------
	//  Do Heartbeat.  Send message every 5 seconds
	//----------------------------------------------------------
	
		if(heartBeat==true)
		{  if((System.nanoTime()-heartbeat_timer_ns) > 5000000000L) // Send message every 5 seconds
  		   {
   	         String heartbeat_string = "#CMD=HEARTBEAT@";
   	         txBuf.clear();
  		     txBuf.put(heartbeat_string.getBytes(Charset.forName("UTF-8")));
  		     
  		     log_msg("Send heartbeat "+heartbeat_string);
  		     txBuf.flip();
    			
  		     try 
  		     { tx_bytes = thread_client.write(txBuf);
			   
			 } 
  		     catch (IOException e) 
  		     { log_msg("Write failed. Bytes= "+tx_bytes); 
               // A failed heartbeat write ends run() instead of reconnecting.
               terminate=true;
               break;
  		     }
  		      
   	         heartbeat_timer_ns = System.nanoTime(); 
  	       }
		}
   	     
  		} // End of Selector Loop		    		   
  		// Closing the selector deregisters both channels, so the pipe source can be registered
  		// with the next connection's selector; closing an already closed channel has no effect.
  		selector.close();
  		thread_client.close();
 	   
	 }
     
   // Reached when terminate is set or one of the aborting breaks leaves the connection loop.
   log_msg("Terminating dnf_tcpip_applet");
  	  
 }
}
