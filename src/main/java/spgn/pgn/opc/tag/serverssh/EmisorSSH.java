/*
 * Sends queued byte messages over a socket on its own thread, which starts as soon as the object
 * is built. write adds a message to a shared Vector and interrupts the thread if it is sleeping.
 * The thread writes the queued messages in order and removes each one only after its write
 * succeeds, so a failed write leaves that message at the head of the queue for the next try. When
 * the queue is empty the thread sleeps five seconds, and while there is no open socket, run polls
 * once a second until setSocket supplies one.
 */
package spgn.pgn.opc.tag.serverssh;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class EmisorSSH extends Thread{
	
	Vector<byte[]> mensajesEnviar=new Vector<byte[]>();
	Socket socket;
	
	private final int estadoInactivo=0;
	private final int estadoDurmiendo=1;
	private final int estadoEnviando=2;
	
	/**
	 * write reads this from other threads to decide whether to interrupt; only the sleeping state
	 * triggers an interrupt, so a new message does not wait out the five-second sleep.
	 */
	int estado=estadoInactivo;
	
	public EmisorSSH(Socket socket){
		this.socket=socket;
		start();
	}
	
	@Override
	public void run() {
		
		while(true) {
			if(socket!=null && socket.isClosed()==false) {
				enviaMensaje();
			}else {
				try {
					Thread.sleep(1000);
				}catch (InterruptedException ex) {
				}
			}
		}
	}
	
	

	void enviaMensaje() {
	
		// Closing a socket's output stream closes the socket. When this method ends, run() waits
		// until setSocket supplies an open one.
		// The loop keeps to the socket whose stream it writes, so a new socket gets a new stream.
		Socket actual = socket;
		try (OutputStream outServer = actual.getOutputStream()) {
			while (socket == actual && actual.isClosed() == false) {
				estado=estadoInactivo;
				try {
					if(mensajesEnviar.size()<=0) {
						estado=estadoDurmiendo;
						Thread.sleep(5000);
						estado=estadoInactivo;
						continue;
					}
					estado=estadoEnviando;
					
					while(mensajesEnviar.size()>0) {
						byte [] msg=mensajesEnviar.get(0);
						outServer.write(msg);
						mensajesEnviar.remove(0);
					}
					
					estado=estadoInactivo;
					
					
				} catch (InterruptedException ex) {
					estado=estadoInactivo;
				}catch (IOException ex) {
					ex.printStackTrace();
					estado=estadoInactivo;
					Thread.sleep(5000);
				}catch (Exception ex) {
					ex.printStackTrace();
					estado=estadoInactivo;
					Thread.sleep(5000);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}


	
	
	void write(byte []menjaje) {
		
		mensajesEnviar.add(menjaje);
		
		if(estado==estadoDurmiendo)
			this.interrupt();
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
}
