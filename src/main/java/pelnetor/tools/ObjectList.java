/*
 * Growable object array. add appends and, when the array is full, grows the backing array by a
 * percentage. remove deletes the first equal element by shifting later ones left, and clear nulls
 * the used slots. size counts only added elements, while get reads the backing array without
 * checking that count.
 */
package pelnetor.tools;

public final class ObjectList{
	private Object[] list;
	private int growth;
	private int count;

	public ObjectList(){
		this(5,75);
	}
	public ObjectList(int initial, int growth){
		list=new Object[initial];
		this.growth=growth;
	}
	public final int size(){
		return count;
	}
	public final Object get(int index){
		return list[index];
	}	
	public final boolean remove(Object object){
		int index=-1;
		for(int i=0;i<count;i++){
			if(list[i].equals(object)){
				index=i;
				break;
			}
		}
		if(index==-1){
			return false;
		}
		for(int i=index+1;i<count;i++){
			list[i-1]=list[i];
		}
		count--;
		list[count]=null;
		return true;
	}
	public final void clear(){
		for(int i=0;i<count;i++){
			list[i]=null;
		}
		count=0;
	}
	public final void add(Object object){
		if(count>=list.length){
			grow();
		}
		list[count]=object;
		count++;
	}
	public final String toString(){
		StringBuffer buffer=new StringBuffer(count*23);
		buffer.append(super.toString());
		buffer.append("{\n");
		for(int i=0;i<count;i++){
			buffer.append(list[i]);
			buffer.append('\n');
		}
		buffer.append('}');
		return buffer.toString();
	}
	private void grow(){
		int size=list.length;
		// Grows by growth percent, e.g. 5 slots at 75 become 5+3=8, then 14; when the percentage
		// rounds down to zero, the size still rises by one.
		int newSize=size+((size*growth)/100);
		if(newSize==size){
			newSize++;
		}
		Object[] newList=new Object[newSize];
		System.arraycopy(list,0,newList,0,count);
		list=newList;
	}
}
