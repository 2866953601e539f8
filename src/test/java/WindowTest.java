import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInstance;

/** One program window for all the tests of a class, brought back to its start before each. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class WindowTest {
	final PhysicsDriver d = new PhysicsDriver();

	@BeforeEach
	final void reset() {
		d.reset();
	}

	@AfterAll
	final void close() {
		d.close();
	}
}
