// Only a field type in the files (a field that nothing reads); it holds nothing.
package app.data;

public class Cabin {
}
