// Stand-in for the MongoDB server, which these machines lack: the in-memory server of the served
// package mongo-java-server, bound to localhost on the port that the default mongo.uri names. It keeps
// its data only while it runs.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		new MongoServer(new MemoryBackend()).bind("localhost", 27017);
		Thread.currentThread().join();
	}

}
