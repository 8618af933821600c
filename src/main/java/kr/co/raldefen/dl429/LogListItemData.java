package kr.co.raldefen.dl429;

/**
 * One row of LogListView: the record time as title, the modes as subtitle, and the saved file.
 */
class LogListItemData {
    String title;
    String subTitle;
    String fileName;

    LogListItemData(String title, String subTitle, String fileName) {
        this.title = title;
        this.subTitle = subTitle;
        this.fileName = fileName;
    }
}
