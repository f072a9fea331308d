public final class Matrix {
}
