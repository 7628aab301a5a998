/*
 * Keeps a fixed set of UnionSocket2 objects in a priority blocking queue. Callers borrow with
 * getConnect, which waits for a free one, and return it with putConnect. The comparator sorts
 * sockets reporting connected ahead of the others, so an idle live connection is handed out first.
 * Sockets are built with only their index, and connecting is left to the borrower.
 */
package com.em2;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectPool2 {

	private static ConnectPool2 instance = null;

	private PriorityBlockingQueue pbQueue = null;
	private ClientPCollator clientCollator = null;
	private int count = 0;
	public static synchronized ConnectPool2 getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new ConnectPool2();
			}
			return instance;
		}
	}
	
	public static synchronized ConnectPool2 getInstance(String HsmHost, int HsmPort, int poolNumber) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ConnectPool2(HsmHost, HsmPort, poolNumber);
			}
			return instance;
		}
	}
	
    private static Object lock = new Object();
    private Log logger = LogFactory.getLog("com.em.ConnectPool");
 
    private ConnectPool2(){ 
    	initialize(1);    	
    }

    public ConnectPool2(String HsmHost, int HsmPort, int poolNumber){ 
    	initialize(poolNumber);
    } 

    public void initialize(int poolNumber){
    	try {
    		count = poolNumber;
    		clientCollator = new ClientPCollator();
    		// count + 1 is only the initial capacity; PriorityBlockingQueue is unbounded, so put
    		// never blocks.
    		pbQueue = new PriorityBlockingQueue(count + 1, clientCollator);
			for(int i=0;i < count;i++){
				pbQueue.put(new UnionSocket2(i));
			}
		} catch (Exception e) {
			logger.error("ConnectPool initialize err:" + e.getMessage());
		}
    }
 
    /**
     * 获得对象池中对象，池为空时阻塞等待归还
     * @return 池中的连接
     */
    public UnionSocket2 getConnect(){
    	UnionSocket2 socket = null;
        try{
        	// An interrupt while waiting ends in null.
        	socket = (UnionSocket2)pbQueue.take();
        }catch(Exception e){
        	logger.error("ConnectPool getConnect::" + e.getMessage());
            return null;
        }
        return socket;
    }
 
    public synchronized void putConnect(UnionSocket2 socket){
		// Nothing checks for duplicates, so returning a socket twice queues it twice.
		pbQueue.put(socket);
    }
    
    class ClientPCollator implements Comparator {
    	public int compare(Object o1, Object o2) {
    		if (o1 instanceof UnionSocket2 && o2 instanceof UnionSocket2) {
    			UnionSocket2 client1 = (UnionSocket2) o1;
    			UnionSocket2 client2 = (UnionSocket2) o2;
    			// Connected sockets rank 1, others 2; equal ranks compare as 0, so order among
    			// them is unspecified.
    			int prior1 = client1.IsConnected() ? 1 : 2;
    			int prior2 = client2.IsConnected() ? 1 : 2;
    			if (prior1 > prior2) {
    				return 1;
    			} else if (prior1 == prior2) {
    				return 0;
    			}
    			return -1;
    		}else{
    			throw new ClassCastException("比较时应输入UnionSocket类");
    		}
    	}
     }

}
