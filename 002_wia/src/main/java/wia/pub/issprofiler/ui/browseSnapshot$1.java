package wia.pub.issprofiler.ui;

// synthetic class
class browseSnapshot$1 {
}
