/*
 * Declares an empty package-private class with no members.
 */
package fenririo;

class Sovereign$0
{
}
