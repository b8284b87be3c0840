/*
 * Topic subscription states, in the order of their server codes 1 to 4.
 */
package app.ahelp;

enum TopicStatus {
    to_be_added, //1
    added, //2
    to_be_removed, //3
    removed; //4
}
